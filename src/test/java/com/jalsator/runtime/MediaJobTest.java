/*
 * Tests the media helpers the native runtime drives: the media session manager, the remote
 * control, the media scanner, and the codec, player and audio-focus listeners. Each test sets a
 * native pointer through reflection, fires events through Android or Robolectric shadows, and runs
 * the main looper with Host.idle. It then compares Host.nativeCalls, in order, with the expected
 * strings. setUp clears calls recorded while loading, so each test sees only its own calls.
 */
package com.jalsator.runtime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.jalsator.runtime.host.Host;
import com.jalsator.runtime.host.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

/** Jobs 45 (media session), 46 (remote control), 47 (media scanner) and 48 (media listeners). */
@RunWith(RobolectricTestRunner.class)
public class MediaJobTest {
    private Application app;
    private AudioManager audioManager;

    @Before
    public void setUp() {
        app = Host.loadApplication();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Host.clearNativeCalls();
    }

    /** The native runtime hands its pointer through JNI, which ignores access. */
    private static void setNativePtr(Object target, long ptr) {
        // The pointer given here becomes the first argument of every native call that object
        // records, for example 11 for the session manager.
        ReflectionHelpers.callInstanceMethod(target, "setNativePtr", ClassParameter.from(long.class, ptr));
    }

    /**
     * Both the down time and the event time equal time. That value appears as the last argument of
     * the resulting native call.
     */
    private static Intent mediaButton(int action, int keyCode, long time) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(time, time, action, keyCode, 0));
    }

    /** A media key as Android broadcasts it, ordered, to the manifest's OMBroadcastReceiver; returns the result code. */
    private int broadcastMediaKey(int action, int keyCode, long time) {
        // A one-element array lets the anonymous final receiver write the result code back to this
        // method.
        int[] result = { 0 };
        Intent intent = mediaButton(action, keyCode, time).setComponent(new ComponentName(app, OMBroadcastReceiver.class));
        // The final receiver runs after OMBroadcastReceiver and reads the code it left. The
        // initial code passed is 0, so a result of 0 means nothing marked the key handled.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                result[0] = getResultCode();
            }
        }, null, 0, null, null);
        // Ordered broadcasts are delivered on the main looper, so idle must run before the result
        // is read.
        Host.idle();
        return result[0];
    }

    @Test
    public void mediaSessionCarriesStateAndKeysUntilDeactivated() throws Exception {
        OMMediaSessionManager manager = new OMMediaSessionManager();
        setNativePtr(manager, 11);
        manager.activate();
        assertTrue(manager.isActive());
        // The session is read from a private field so its token and stored playback state can be
        // compared.
        MediaSession session = ReflectionHelpers.getField(manager, "mMediaSession");
        assertSame(manager.getMediaSessionToken(), session.getSessionToken());
        PlaybackState playing = new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build();
        manager.setPlaybackState(playing);
        // assertSame shows the manager passes the very same PlaybackState object to the session.
        assertSame(playing, ReflectionHelpers.getField(session, "mPlaybackState"));
        manager.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song").build());

        // A key the media session service hands to the session.
        MediaSession.CallbackStub binder = ReflectionHelpers.getField(session, "mCbStub");
        // Key code 126 and time 5 reach native unchanged, and ACTION_DOWN is reported as true:
        // "(11, 126, true, 5)".
        binder.onMediaButtonFromController(app.getPackageName(), 0, 0, mediaButton(KeyEvent.ACTION_DOWN, 126, 5));
        Host.idle();
        // A key sent through the helper's pending intent, which takes the broadcast route.
        OMMediaSessionManager.buildMediaButtonPendingIntent(KeyEvent.KEYCODE_MEDIA_PAUSE).send();
        Host.idle();
        manager.deactivate();
        assertFalse(manager.isActive());
        // After deactivate, a key sent the same way yields no call, so the expected list stays at
        // two entries.
        OMMediaSessionManager.buildMediaButtonPendingIntent(KeyEvent.KEYCODE_MEDIA_PLAY).send();
        Host.idle();
        assertEquals(asList(
            "OMMediaSessionManager.nativeOnRemoteControlEvent(11, 126, true, 5)",
            "OMMediaSessionManager.nativeOnRemoteControlEvent(11, " + KeyEvent.KEYCODE_MEDIA_PAUSE + ", true, 0)"),
            Host.nativeCalls());
    }

    @Test
    public void remoteControlTakesFocusAndMediaButtonUntilDeactivated() {
        OMRemoteControl control = new OMRemoteControl();
        setNativePtr(control, 12);
        control.activate();
        assertTrue(control.isActive());
        // activate requests permanent focus gain on the music stream.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audioManager).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, focus.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
        // Down and up keys are both marked handled and reach native as true at time 5 and false at
        // time 6.
        assertEquals(Activity.RESULT_OK, broadcastMediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 5));
        assertEquals(Activity.RESULT_OK, broadcastMediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 6));
        // Other key actions are dropped, yet the broadcast counts as handled.
        assertEquals(Activity.RESULT_OK, broadcastMediaKey(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_HEADSETHOOK, 7));
        control.deactivate();
        assertFalse(control.isActive());
        // deactivate abandons focus with the same listener it requested focus with.
        assertSame(focus.listener, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        // Once deactivated, the receiver leaves the result at 0 and no third native call appears.
        assertEquals(0, broadcastMediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 8));
        int hook = KeyEvent.KEYCODE_HEADSETHOOK;
        assertEquals(asList(
            "OMRemoteControl.nativeOnRemoteControlEvent(12, " + hook + ", true, 5)",
            "OMRemoteControl.nativeOnRemoteControlEvent(12, " + hook + ", false, 6)"), Host.nativeCalls());
    }

    @Test
    public void mediaScannerScansPathsInTurnAndReportsEach() throws Exception {
        // SCANNED is static, so it is cleared first to drop paths recorded by earlier tests.
        MediaProvider.SCANNED.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Canonical paths are used so the strings built here match both the provider's record and
        // the native calls.
        String first = new File(app.getFilesDir(), "one.mp3").getCanonicalPath();
        String second = new File(app.getFilesDir(), "two.mp3").getCanonicalPath();
        OMMediaScannerHelper.scanMedia(first);
        OMMediaScannerHelper.scanMedia(second);
        // The scans complete on Android's background thread.
        for (int i = 0; i < 500 && Host.nativeCalls().size() < 2; i++) {
            Thread.sleep(10);
        }
        // The provider saw the paths in the order they were requested.
        assertEquals(asList(first, second), MediaProvider.SCANNED);
        assertEquals(asList(
            "OMMediaScannerHelper.nativeOnMediaScanned(" + first + ", StringUri)",
            "OMMediaScannerHelper.nativeOnMediaScanned(" + second + ", StringUri)"), Host.nativeCalls());
    }

    @Test
    public void codecPlayerAndAudioFocusEventsReachNative() throws Exception {
        OMMediaCodecCallbackHelper codecHelper = new OMMediaCodecCallbackHelper();
        codecHelper.setNativePtr(21);
        MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.setCallback(codecHelper.getCallback());
        codec.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), null, null, 0);
        codec.start();
        // After start, idle delivers the output-format change and input buffer 0. Queuing 4 bytes
        // into buffer 0 then yields output buffer 0, giving the three codec calls in the expected
        // order.
        Host.idle();
        codec.queueInputBuffer(0, 0, 4, 0, 0);
        Host.idle();
        codec.release();

        // Player and focus events are dropped until the native pointer is set.
        OMMediaPlayerListener playerListener = new OMMediaPlayerListener();
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(playerListener);
        player.setOnErrorListener(playerListener);
        player.setOnCompletionListener(playerListener);
        // This prepared event and the transient focus loss below come before any pointer is set,
        // so neither appears in the expected list.
        shadowOf(player).invokePreparedListener();
        OMOnAudioFocusChangeListener focusListener = new OMOnAudioFocusChangeListener();
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        setNativePtr(playerListener, 22);
        setNativePtr(focusListener, 23);
        // With pointer 22 now set, this prepared event reaches native.
        shadowOf(player).invokePreparedListener();
        // The error is left unhandled by native, so the player completes.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // AUDIOFOCUS_LOSS is -1, the value in the last expected call.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // The error arrives with what 1 (MEDIA_ERROR_UNKNOWN) and extra MEDIA_ERROR_IO unchanged,
        // followed by the completion.
        assertEquals(asList(
            "OMMediaCodecCallbackHelper.nativeOnOutputFormatChanged(21, MediaCodec, MediaFormat)",
            "OMMediaCodecCallbackHelper.nativeOnInputBufferAvailable(21, MediaCodec, 0)",
            "OMMediaCodecCallbackHelper.nativeOnOutputBufferAvailable(21, MediaCodec, 0, BufferInfo)",
            "OMMediaPlayerListener.nativeOnPrepared(22, MediaPlayer)",
            "OMMediaPlayerListener.nativeOnError(22, MediaPlayer, 1, " + MediaPlayer.MEDIA_ERROR_IO + ")",
            "OMMediaPlayerListener.nativeOnCompletion(22, MediaPlayer)",
            "OMOnAudioFocusChangeListener.nativeOnAudioFocusChange(23, -1)"), Host.nativeCalls());
    }
}
