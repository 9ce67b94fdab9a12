/*
 * Opens an SMS compose activity through an smsto: intent and tells native code when that activity
 * returns.
 */
package com.jalsator.runtime;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * This class opens an activity for sending SMS messages. Aka, send a message via SMS or other
 * similar application.
 */
public class OMMessageSender implements OMActivityLifecycleHandler.ActivityIntentResultHandler {
  private final String TAG = "jalsator";
  
  private long mNativePtr = 0;

  public void onActivityResult(int resultCode, Intent data) {
    // Reports 0 to native code whatever the result code or data.
    nativeOnMessageFinish(mNativePtr, 0);
  }

  public void showSMS(String body, String[] to) {
    StringBuffer buffer = new StringBuffer();
    // Each recipient is followed by a semicolon: {"1", "2"} gives "smsto:1;2;", and a null array
    // gives "smsto:".
    buffer.append("smsto:");
    if (to != null) {
      for (String recipient : to) {
        buffer.append(recipient);
        buffer.append(";");
      }
    }
    final Uri uri = Uri.parse(buffer.toString());
    final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
    if (body != null) {
      intent.putExtra("sms_body", body);
    }
    try {
      // Any result comes back through onActivityResult on this object.
      OMActivityLifecycleHandler.startActivityForResult(this, intent);
    } catch (ActivityNotFoundException e) {
      Log.e(TAG, "Couldn't find application that responds to smsto://. SMS won't be send.");
    }
  }

  // For JNI
  private void setNativePtr(long nativePtr) {
    // Set from native code; until then the pointer stays 0.
    mNativePtr = nativePtr;
  }

  private native void nativeOnMessageFinish(long nativePtr, int result);
}
