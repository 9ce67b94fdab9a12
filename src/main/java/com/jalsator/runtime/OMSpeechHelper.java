package com.jalsator.runtime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Helper class exposing native Android speech recognizer APIs to Java.
 */
public class OMSpeechHelper {
    static final boolean DEBUG = false;
    static final String TAG = "jalsator";

    /**
     * Receives the result of the ordered language-details broadcast and hands it to a waiting
     * thread. mReceived records that onReceive has run, so a result that arrives before the wait
     * starts is not lost.
     */
    private class LanguageListBroadcastReceiver extends BroadcastReceiver {
        private final Lock mLock = new ReentrantLock();
        private final Condition mCondition = mLock.newCondition();
        private List<String> mSupportedLanguages;
        private boolean mReceived;

        @Override
        public void onReceive(Context context, Intent intent) {
            mLock.lock();
            try {
                // getResultExtras(true) creates an empty Bundle when none was set, so extras is
                // never null here. The key check alone decides between a list and null.
                Bundle extras = getResultExtras(true);

                if (extras.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                    mSupportedLanguages = extras.getStringArrayList(
                            RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                } else {
                    mSupportedLanguages = null;
                }

                // The flag is set under the lock before signalling, so a waiter that arrives later
                // returns at once instead of blocking.
                mReceived = true;
                mCondition.signal();
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Waits for the list of supported languages and returns it.
         * Returns null if no such list can be obtained.
         */
        public List<String> getSupportedLanguages() throws InterruptedException {
            try {
                mLock.lock();
                // The result may already have arrived before we started waiting.
                while (!mReceived) {
                    // await releases the lock while blocked. The loop re-checks the flag because
                    // await can return without a signal.
                    mCondition.await();
                }
            } finally {
                mLock.unlock();
            }

            // The list was written under the same lock before mReceived became true, so this read
            // after unlocking sees it.
            return mSupportedLanguages;
        }
    }

    /**
     * Passed unchanged to every recognizer callback. It stays 0 until setNativePtr is called.
     */
    long mNativePtr = 0;

    /**
     * Forwards recognizer events to native code with mNativePtr. Buffer, event and RMS callbacks
     * are dropped.
     */
    private class Listener implements RecognitionListener {
        @Override
        public void onBeginningOfSpeech() {
            nativeOnBeginningOfSpeech(mNativePtr);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            nativeOnEndOfSpeech(mNativePtr);
        }

        @Override
        public void onError(int error) {
            nativeOnError(mNativePtr, error);
        }

        @Override
        // Ok to ignore event because we need no event-specific data
        public void onEvent(int eventType, Bundle params) {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            nativeOnPartialResults(mNativePtr, partialResults);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            nativeOnReadyForSpeech(mNativePtr, params);
        }

        @Override
        public void onResults(Bundle results) {
            nativeOnResults(mNativePtr, results);
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }
    }

    private final RecognitionListener mListener = new Listener();
    private SpeechRecognizer mRecognizer;

    public void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    /*
     * Requests the list of languages supported by the speech recognizer.
     *
     * Returns a list of strings if a list was returned. Otherwise, this method returns null.
     * Throws InterruptedException if interrupted while waiting for the result.
     */
    public List<String> getSupportedLanguages(Context context) throws InterruptedException {
        // Getting the list of languages requires a broadcast request
        LanguageListBroadcastReceiver receiver = new LanguageListBroadcastReceiver();
        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        // The receiver is the final result receiver, with initial code RESULT_OK and no initial
        // data or extras. With a null scheduler its onReceive runs on the context's main thread,
        // so the waiting call below has to come from another thread.
        context.sendOrderedBroadcast(detailsIntent, null, receiver, null, Activity.RESULT_OK, null,
                null);

        // Blocks with no timeout until onReceive has run.
        return receiver.getSupportedLanguages();
    }

    public void startRecognitionWithLanguage(Context context, String languageCode) {
        // Each start destroys the previous recognizer, if any, and creates a fresh one.
        if (mRecognizer != null) {
            mRecognizer.destroy();
        }
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        mRecognizer.setRecognitionListener(mListener);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Makes onPartialResults fire with intermediate bundles before onResults.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode);
        mRecognizer.startListening(intent);
    }

    public void abortRecognition() {
        if (mRecognizer == null) {
            Log.e(TAG, "Trying to cancel recognition which isn't running");
        } else {
            // Cancel, then destroy. Clearing the field makes a later abort or stop only log.
            mRecognizer.cancel();
            mRecognizer.destroy();
            mRecognizer = null;
        }
    }

    public void stopRecognition() {
        if (mRecognizer == null) {
            Log.e(TAG, "Trying to stop recognition which isn't running");
        } else {
            // stopListening lets the final results still arrive through mListener. The field keeps
            // the recognizer, which the next start or an abort destroys.
            mRecognizer.stopListening();
        }
    }

    public native void nativeOnBeginningOfSpeech(long nativePtr);
    public native void nativeOnEndOfSpeech(long nativePtr);
    public native void nativeOnError(long nativePtr, int error); // SpeechRecognizer.ERROR_*
    public native void nativeOnPartialResults(long nativePtr, Bundle bundle);
    public native void nativeOnReadyForSpeech(long nativePtr, Bundle bundle);
    public native void nativeOnResults(long nativePtr, Bundle bundle);
}
