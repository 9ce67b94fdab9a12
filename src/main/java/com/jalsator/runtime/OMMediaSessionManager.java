package com.jalsator.runtime;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.util.Log;
import android.view.KeyEvent;

/**
 * This code manages a media session to deal with user action from dedicated
 * media buttons, headset buttons and more.
 */
public class OMMediaSessionManager {
  /**
   * Holds the most recently constructed manager. Broadcast media button events from
   * MediaButtonActionHandler go only to it.
   */
  private static OMMediaSessionManager primaryManager = null;

  // Registered with OMBroadcastReceiverRegistry while a session is active. It forwards the
  // broadcast events to the primaryManager.
  private static MediaButtonActionHandler actionHandler = new MediaButtonActionHandler();

  /**
   * Stays 0 until native calls setNativePtr. onRemoteControlEvent passes it on unchanged.
   */
  private long mNativePtr = 0;

  private MediaSession mMediaSession;
  private MediaSession.Token mMediaSessionToken;

  /**
   * constructor.
   */
  public OMMediaSessionManager() {
    // A second construction replaces primaryManager and only logs a warning.
    if (primaryManager != null) {
      Log.w("jalsator", "Warning: OMMediaSessionManager constructor is being called multiple times");
    }
    primaryManager = this;
    mMediaSession = null;
    mMediaSessionToken = null;
  }

  /**
   * Call from native when creating. Used to send messages.
   */
  private void setNativePtr(long pointer) {
    mNativePtr = pointer;
  }

  /**
   * Whether there is an active session.
   */
  public boolean isActive() {
    return mMediaSession != null;
  }

  /**
   * Will activate (or create an session if not already existing)
   */
  @SuppressWarnings("deprecation")
  public void activate() {
    // Calling activate() again keeps the existing session.
    if (mMediaSession != null) return;

    mMediaSession = new MediaSession(OMApplication.getApplicationContext(), "com.jalsator.OMMediaSessionManager.session");

    // Routes media button and transport control events to Callback.
    mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

    mMediaSessionToken = mMediaSession.getSessionToken();
    mMediaSession.setCallback(new Callback());

    mMediaSession.setActive(true);

    // According to the docs, this pending intent will be used when the user presses the
    // picture on the lockscreen controls.
    mMediaSession.setSessionActivity(buildMediaSessionActivityIntent());

    // The handler is registered only while a session exists. deactivate() unregisters it with the
    // same action and instance.
    OMBroadcastReceiverRegistry.registerInstance(Intent.ACTION_MEDIA_BUTTON, actionHandler);
  }

  /**
   * If currently active, calls setActive(false), release() and unregisters the broadcast listener.
   */
  @SuppressWarnings("deprecation")
  public void deactivate() {
    // Calling deactivate() while inactive only logs.
    if (mMediaSession == null) {
      Log.d("jalsator", "Ignore deactivate because media session is not active");
      return;
    }

    // The fields are cleared last, so isActive() stays true until release and unregistration are
    // done.
    mMediaSession.setActive(false);
    mMediaSession.release();

    OMBroadcastReceiverRegistry.unregisterInstance(Intent.ACTION_MEDIA_BUTTON, actionHandler);

    mMediaSession = null;
    mMediaSessionToken = null;
  }

  /**
   * forward function to MediaSession.setPlaybackState.
   */
  public void setPlaybackState(PlaybackState state) {
    // Updates sent before activate() or after deactivate() are dropped, not stored. Send them
    // again after activating.
    if (mMediaSession == null) {
      Log.d("jalsator", "Ignore new playback state because media session is null");
      return;
    }
    mMediaSession.setPlaybackState(state);
  }

  /**
   * forward function to MediaSession.setMetadata.
   */
  public void setMetadata(MediaMetadata metadata) {
    if (mMediaSession == null) {
      Log.d("jalsator", "Ignore new metadata state because media session is null");
      return;
    }
    mMediaSession.setMetadata(metadata);
  }

  /**
   * Returns the token of the active session, or null if there is none.
   */
  public MediaSession.Token getMediaSessionToken() {
    return mMediaSessionToken;
  }

  /**
   * Build a pending intent that can be used to send fake key events through the media intent route.
   */
  public static PendingIntent buildMediaButtonPendingIntent(int keyCode) {
    // PendingIntent matching ignores extras. With keyCode as the request code, each key gets its
    // own PendingIntent instead of reusing the first one created. Only ACTION_DOWN is sent.
    Context context = OMApplication.getApplicationContext();
    ComponentName component = new ComponentName(OMApplication.getApplicationContext(), "com.jalsator.runtime.OMBroadcastReceiver");
    Intent targetIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    targetIntent.setComponent(component);
    targetIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    return PendingIntent.getBroadcast(context, keyCode, targetIntent, 0);
  }

  private static PendingIntent buildMediaSessionActivityIntent() {
    // Returns null when the activity class is not found, and setSessionActivity then receives
    // null.
    Class activityClass = OMApplication.getApplicationClass("com.jalsator.runtime.OMActivity");
    if (activityClass == null) {
      Log.w("jalsator", "Can not create media notification content intent");
      return null;
    }
    Context context = OMApplication.getApplicationContext();
    Intent intent = new Intent(context, activityClass);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1. SINGLE_TOP
    // reuses the activity if it is already on top.
    return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  /**
   * Signal a media event.
   */
  public void onRemoteControlEvent(int keyCode, boolean isDown, long timeMillis) {
    nativeOnRemoteControlEvent(mNativePtr, keyCode, isDown, timeMillis);
  }

  private native void nativeOnRemoteControlEvent(long nativePtr, int keyCode, boolean isDown, long eventTimeMillis);

  /**
   * Extract the media key_event and handle the event.
   */
  private boolean handleMediaButtonIntent(Intent intent) {
    // Returns true after forwarding a down or up event. Returns false for foreign intents and
    // other key actions. Event times are in the uptime clock base, as KeyEvent reports them.
    boolean doAbort = false;
    if (intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || !intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
      Log.d("jalsator", "Ignoring unsupported intent " + intent);
      return false;
    }
    KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
    switch (event.getAction()) {
      case KeyEvent.ACTION_DOWN:
        onRemoteControlEvent(event.getKeyCode(), true, event.getEventTime());
        break;
      case KeyEvent.ACTION_UP:
        onRemoteControlEvent(event.getKeyCode(), false, event.getEventTime());
        break;
      default:
        doAbort = true;
        Log.w("jalsator", "Unknown key event in RemoteControlEventReceiver");
        break;
    }
    return !doAbort;
  }

  /**
   * Inner class, so session callbacks reach this manager even when primaryManager points
   * elsewhere.
   */
  private class Callback extends MediaSession.Callback {
    @Override
    public boolean onMediaButtonEvent(Intent intent) {
      return handleMediaButtonIntent(intent);
    }
  }

  // Handles media button broadcasts dynamically through OMBroadcastReceiverRegistry/Handler
  // instead of a receiver declared in the manifest.
  public static class MediaButtonActionHandler extends OMBroadcastReceiverHandler {
    /**
     * The return value of handleMediaButtonIntent is discarded on the broadcast path.
     */
    public void onReceive (BroadcastReceiver receiver, Context context, Intent intent) {
      if (primaryManager == null) {
        Log.w("jalsator", "Warning: Primary media session manager not set, but we got an event");
      } else {
        primaryManager.handleMediaButtonIntent(intent);
      }
    }
  }
}
