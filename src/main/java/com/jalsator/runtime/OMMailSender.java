/*
 * Builds an email as an ACTION_SEND intent and starts it for a result through the activity
 * lifecycle handler, which later calls onActivityResult on this object. A null subject, body or
 * recipient array is left out of the intent, and isHTML selects the MIME type.
 */
package com.jalsator.runtime;

import android.content.Intent;
import android.util.Log;

public class OMMailSender implements OMActivityLifecycleHandler.ActivityIntentResultHandler {
  private long mNativePtr = 0;

  public OMMailSender() {
  }

  public void onActivityResult(int resultCode, Intent data) {
    // Native code is told the mail finished with result 0, whatever resultCode or data come back.
    nativeOnMailFinish(mNativePtr, 0);
  }

  public void showEmail(
      String subject,
      String[] toRecipients,
      String[] ccRecipients,
      String[] bccRecipients,
      String body,
      boolean isHTML) {
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    if (isHTML) {
      emailIntent.setType("text/html");
    } else {
      emailIntent.setType("text/plain");
    }

    if (toRecipients != null) {
      emailIntent.putExtra(Intent.EXTRA_EMAIL, toRecipients);
    }
    if (ccRecipients != null) {
      emailIntent.putExtra(Intent.EXTRA_CC, ccRecipients);
    }
    if (bccRecipients != null) {
      emailIntent.putExtra(Intent.EXTRA_BCC, bccRecipients);
    }

    if (subject != null) {
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    }
    if (body != null) {
      emailIntent.putExtra(Intent.EXTRA_TEXT, body);
    }

    // This object is passed as the result handler, so the eventual result reaches onActivityResult
    // above.
    OMActivityLifecycleHandler.startActivityForResult(this, emailIntent);
  }

  // Attachments are not supported yet.
  void addAttachment() {
    Log.w("jalsator", "OMMailSender.addAttachment NYI, ignoring");
  }

  private void setNativePtr(long nativePtr) {
    mNativePtr = nativePtr;
  }

  private native void nativeOnMailFinish(long nativePtr, int result);
}
