/*
 * Exercises the speech helpers under Robolectric by driving the shadow recognizer and
 * text-to-speech engine directly, then checking the ordered list of native calls that Host
 * records. setUp loads the application, grants RECORD_AUDIO and clears recorded calls, so each
 * test's exact-list assertion sees only its own callbacks. The recognition test runs two sessions
 * on one OMSpeechHelper. It checks the request extras, that the first recognizer outlives stop,
 * and that it is destroyed once the next start arrives. Supported languages are fetched from a
 * worker thread while this thread idles the main looper. The text-to-speech test checks that init
 * and utterance callbacks carry the creator's pointer.
 */
package com.jalsator.runtime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/** Jobs 43 (speech recognition) and 44 (text to speech). */
@RunWith(RobolectricTestRunner.class)
public class SpeechJobTest {
    /**
     * Recreated by setUp for every test; all helpers here take their context from it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = Host.loadApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Cleared after loading, so calls made while the application starts never appear in the
        // exact lists asserted below.
        Host.clearNativeCalls();
    }

    /**
     * Builds the bundle a recognizer delivers: a one-element string list under
     * RESULTS_RECOGNITION, so results("bon") holds [bon].
     */
    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(asList(text)));
        return bundle;
    }

    @Test
    public void recognitionEventsReachNativeThenStopAndAbort() {
        OMSpeechHelper helper = new OMSpeechHelper();
        // Every expected native call below carries this 2 as its first argument.
        helper.setNativePtr(2);
        helper.startRecognitionWithLanguage(app, "fr-FR");
        // Runs pending main-looper work before the latest recognizer is looked up, so the lookup
        // finds the one this start created.
        Host.idle();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent request = shadowOf(first).getLastRecognizerIntent();
        assertEquals("fr-FR", request.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(request.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        shadowOf(first).triggerOnReadyForSpeech(new Bundle());
        shadowOf(first).triggerOnPartialResults(results("bon"));
        helper.stopRecognition();
        // After stop the final results still arrive.
        shadowOf(first).triggerOnResults(results("bonjour"));
        // Stop leaves the recognizer alive, which is why the final results above still produce a
        // nativeOnResults entry.
        assertFalse(shadowOf(first).isDestroyed());

        helper.startRecognitionWithLanguage(app, "en-US");
        Host.idle();
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(second).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // Aborting twice checks that the second abort, on an already destroyed recognizer, neither
        // throws nor adds a native call.
        helper.abortRecognition();
        helper.abortRecognition();
        assertTrue(shadowOf(second).isDestroyed());
        // The stopped recognizer was destroyed when the next recognition started.
        assertTrue(shadowOf(first).isDestroyed());
        // Ready, partial and final results from the first session, then the error from the second;
        // stop and both aborts add nothing.
        assertEquals(asList(
            "OMSpeechHelper.nativeOnReadyForSpeech(2, Bundle)",
            "OMSpeechHelper.nativeOnPartialResults(2, Bundle)",
            "OMSpeechHelper.nativeOnResults(2, Bundle)",
            "OMSpeechHelper.nativeOnError(2, " + SpeechRecognizer.ERROR_NO_MATCH + ")"), Host.nativeCalls());
    }

    /** The runtime asks from its own thread; the answer comes back on the main looper. */
    private List<String> supportedLanguages() throws Exception {
        // The lambda runs on the new thread, so getSupportedLanguages is called off the main
        // looper.
        FutureTask<List<String>> task = new FutureTask<>(() -> new OMSpeechHelper().getSupportedLanguages(app));
        new Thread(task).start();
        // The answer is posted to the main looper, which runs only when this thread idles it, so
        // blocking on task.get() here would leave it unrun.
        while (!task.isDone()) {
            Host.idle();
            Thread.sleep(2);
        }
        return task.get();
    }

    @Test
    public void supportedLanguagesAreTheRecognizerAnswerOrNull() throws Exception {
        // With no receiver for the details broadcast, the helper returns null rather than an empty
        // list.
        assertNull(supportedLanguages());
        // A recognizer that answers the ordered details broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) creates the result bundle if the ordered broadcast has
                // none yet, so the list always has somewhere to go.
                getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
                    new ArrayList<>(asList("en-US", "fr-FR")));
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        assertEquals(asList("en-US", "fr-FR"), supportedLanguages());
    }

    @Test
    public void textToSpeechInitAndUtterancesReachNative() {
        OMTextToSpeechCreator creator = new OMTextToSpeechCreator(app);
        TextToSpeech tts = creator.createTextToSpeech();
        // The pointer is set after the engine exists but before onInit fires, and the init call
        // still carries 8, so it is read when each callback runs.
        creator.setNativePtr(8);
        // SUCCESS is 0, which is forwarded unchanged as the second argument of the init call.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tts.speak("hello", TextToSpeech.QUEUE_FLUSH, null, "u1");
        Host.idle();
        // An error for an utterance id that was never spoken is still forwarded with that id.
        shadowOf(tts).getUtteranceProgressListener().onError("u2");
        // The start call carries only the pointer, while done and error also carry the utterance
        // id.
        assertEquals(asList(
            "OMTextToSpeechCreator.nativeOnInitListener(8, 0)",
            "OMTextToSpeechCreator.nativeOnUtteranceStart(8)",
            "OMTextToSpeechCreator.nativeOnUtteranceDone(8, u1)",
            "OMTextToSpeechCreator.nativeOnUtteranceError(8, u2)"), Host.nativeCalls());
    }
}
