package com.jalsator.runtime;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

/**
 * The Java class to manage listening to android.media.AudioManager.ACTION_MEDIA_BUTTON
 * broadcasts and RemoteControlClient. This class assumes there will
 * only be one instance of OMRemoteControl per application
 * at a time.
 */
public class OMRemoteControl {

	/**
	 * A Handler class for ACTION_MEDIA_BUTTON intents delivered through
	 * OMBroadcastReceiver.
	 */
	public static class RemoteControlEventReceiver extends OMBroadcastReceiverHandler
	{
		public RemoteControlEventReceiver()
		{
			super();
		}

		@Override
		public void onReceive(BroadcastReceiver receiver, Context context, Intent intent) {
			// The broadcast is still marked handled when no instance exists.
			if(primaryRemoteControl == null) {
				Log.w("jalsator", "Warning: Remote control singleton not set, but we got an event");
				receiver.setResult(Activity.RESULT_OK, null, null);
				return;
			}

			// Other actions are not processed but are still marked handled below.
			if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
			{
				KeyEvent keyEvent = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
				switch(keyEvent.getAction())
				{
				case KeyEvent.ACTION_DOWN:
					primaryRemoteControl.onRemoteControlEvent(keyEvent.getKeyCode(), true, keyEvent.getEventTime());
					break;
				case KeyEvent.ACTION_UP:
					primaryRemoteControl.onRemoteControlEvent(keyEvent.getKeyCode(), false, keyEvent.getEventTime());
					break;
				// Actions other than down and up are logged and dropped.
				default:
					Log.w("jalsator", "Unknown key event in RemoteControlEventReceiver");
				}
			}
			
			// Indicate that the intent was handled
			receiver.setResult(Activity.RESULT_OK, null, null);
		}		
	};
	
	// The primary remote controller is the last OMRemoteControl
	// that was constructed.
	// This remote control implementation
	// works if there is only one remote control client
	// active at a time.
	public static OMRemoteControl primaryRemoteControl;

	/**
	 * Stays 0 until setNativePtr is called, and events before then pass 0 to native code.
	 */
	private long mNativePtr = 0;
	private RemoteControlClient mRemoteControlClient;
	private ComponentName mEventReceiverName;
	private RemoteControlEventReceiver mEventReceiver;
	// The listener of the focus request, which deactivate() abandons.
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
	
	/**
	 * Only prepares the receiver. Registration happens in activate(). Any earlier instance is
	 * replaced as primary and stops getting events.
	 */
	public OMRemoteControl()
	{
		if(primaryRemoteControl != null)
		{
			Log.w("jalsator", "Warning: OMRemoteControl constructor is being called multiple times");
		}

		// Create the intent handler for MEDIA_BUTTON events delivered
		// to OMBroadcastReceiver.
		mEventReceiverName = new ComponentName(OMApplication.getApplicationContext(), "com.jalsator.runtime.OMBroadcastReceiver");
		mEventReceiver = new RemoteControlEventReceiver();
		
		primaryRemoteControl = this;
	}

	/**
	 * Sets the pointer to the native instance that receives remote
	 * control events.
	 * @param nativePtr Pointer to the native instance.
	 */
	private void setNativePtr(long nativePtr)
	{
		mNativePtr = nativePtr;
	}

	public boolean isActive()
	{
		return mRemoteControlClient != null;
	}

	/**
	 * A non-null mRemoteControlClient marks the active state, so a second call is ignored. The
	 * order is audio focus, receiver registry, media button receiver, then the client built from a
	 * PendingIntent aimed at that receiver. A refused focus request is logged, and registration
	 * still goes ahead.
	 */
	public void activate() {
		Log.i("jalsator", "Start listening: " + mEventReceiverName);

		if(primaryRemoteControl == null)
		{
			Log.w("jalsator", "WARNING: Primary Remote control not set, " +
						"ignoring startListening().");
		}
		else
		{
			// Create a RemoteControlClient which registers ourself as the session which receives
			// the remote control buttons. This informs android that we can handle the media
			// buttons.
			if(mRemoteControlClient != null)
			{
				Log.w("jalsator", "WARNING: Already started listening, ignoring");
			}
			else
			{
				AudioManager audioManager = (AudioManager)OMApplication.getApplicationContext().getSystemService(
						Context.AUDIO_SERVICE);

				// Request audio focus so that the media button events are
				// delivered to our remote control event receiver.
				int focusResult = audioManager.requestAudioFocus(mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
					@Override
					public void onAudioFocusChange(int focusChange) {
						Log.w("jalsator", "WARNING: Audio focus has changed: " + focusChange);
					}
				}, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);

				if(focusResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
					Log.w("jalsator", "WARNING: Audio focus request unsuccessful");
				}

				OMBroadcastReceiverRegistry.registerInstance(Intent.ACTION_MEDIA_BUTTON, mEventReceiver);

				audioManager.registerMediaButtonEventReceiver(mEventReceiverName);

				Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				mediaButtonIntent.setComponent(mEventReceiverName);
				// Request code 0 and no flags.
				PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(OMApplication.getApplicationContext(), 0, mediaButtonIntent, 0);

				mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
				audioManager.registerRemoteControlClient(mRemoteControlClient);
				
				// Set an initial playback state for the new client.
				setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED, -1, 1.0f);
			}
		}
	}

	/**
	 * Call to stop listening to remote control events.
	 * Does nothing if activate has not been called.
	 */
	public void deactivate()
	{
		Log.i("jalsator", "Stop listening");

		// The AudioManager is fetched even when nothing is active.
		AudioManager audioManager =
				(AudioManager)OMApplication.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

		// Undoes activate()'s registrations and clears the active marker, so activate() can run
		// again.
		if(mRemoteControlClient != null)
		{
			audioManager.unregisterRemoteControlClient(mRemoteControlClient);
			audioManager.unregisterMediaButtonEventReceiver(mEventReceiverName);

			OMBroadcastReceiverRegistry.unregisterInstance(Intent.ACTION_MEDIA_BUTTON, mEventReceiver);
			audioManager.abandonAudioFocus(mAudioFocusListener);

			mRemoteControlClient = null;
		}
		else
		{
			Log.w("jalsator", "Start not called, ignoring stop call");
		}
	}

	/**
	 * Call to set the current media playback state 
	 * for the remote control client.
	 */
	public void setPlaybackState(int state, long timeInMs, float playbackSpeed)
	{
		if(mRemoteControlClient == null)
		{
			Log.w("jalsator", "Have not started listening to remote control " +
				"events, ignoring setting playback state");
		}
		else
		{
			// API 18 added the overload that takes a position and a speed; older releases get the
			// state only.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				mRemoteControlClient.setPlaybackState(state, timeInMs, playbackSpeed);
			} else {
				mRemoteControlClient.setPlaybackState(state);
			}
		}
	}

	/**
	 * Call to set the transport control flags which
	 * determine which remote control events are enabled.
	 */
	public void setTransportControlFlags(int transportControlFlags)
	{
		if(mRemoteControlClient == null)
		{
			Log.w("jalsator", "Have not started listening to remote control " +
				"events, ignoring setting transport control flags");
		}
		else
		{
			mRemoteControlClient.setTransportControlFlags(transportControlFlags);
		}
	}

	/**
	 * Call to set metadata for the currently playing 
	 * media.
	 */
	public RemoteControlClient.MetadataEditor editMetadata()
	{
		// Returns null when not active, so callers must check. Edits reach the client only after
		// the caller calls apply() on the editor.
		RemoteControlClient.MetadataEditor metadataEditor;
		if(mRemoteControlClient == null)
		{
			Log.w("jalsator", "Unable to set now playing status, client unavailable, skipping");
			metadataEditor = null;
		}
		else
		{
			// True starts the editor with empty metadata
			metadataEditor = mRemoteControlClient.editMetadata(true);
		}

		return metadataEditor;
	}
	
	/**
	 * Entry point for a remote control event.
	 * @param keyCode Remote control event key code, should be KeyEvent.KEYCODE_MEDIA_PLAY, etc.
	 * @param downEvent True if the event is a button press down event, false if button release event.
	 * @param eventTimeMs Time in milliseconds since the start of the system.
	 */
	public void onRemoteControlEvent(int keyCode, boolean downEvent, long eventTimeMs)
	{
		nativeOnRemoteControlEvent(mNativePtr, keyCode, downEvent, eventTimeMs);
	}

	private native void nativeOnRemoteControlEvent(long nativePtr, int keyCode, boolean downEvent, long eventTimeMs);
};
