/*
 * Creates a TextToSpeech engine for the stored context and relays its init status and utterance
 * progress to native code. Every callback reads mNativePtr when it fires, not when the engine is
 * built. So setNativePtr may come after createTextToSpeech, as long as it comes before the first
 * callback.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

public class OMTextToSpeechCreator {
    private long mNativePtr = 0;
    private Context mContext;

    public OMTextToSpeechCreator(Context context) {
        mContext = context;
    }

    /**
     * The engine binds asynchronously; onInit later reports its status code (TextToSpeech.SUCCESS
     * or ERROR) to native code.
     */
    public TextToSpeech createTextToSpeech() {
        final TextToSpeech textToSpeech = new TextToSpeech(
                mContext,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        nativeOnInitListener(mNativePtr, status);
                    }
                });

        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onDone(String utteranceId) {
                nativeOnUtteranceDone(mNativePtr, utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                nativeOnUtteranceError(mNativePtr, utteranceId);
            }

            // The start event is the only one that drops the utterance id.
            @Override
            public void onStart(String utteranceId) {
                nativeOnUtteranceStart(mNativePtr);
            }
        });

        return textToSpeech;
    }

    public void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    private native void nativeOnInitListener(long nativePtr, int status);
    private native void nativeOnUtteranceDone(long nativePtr, String utteranceId);
    private native void nativeOnUtteranceError(long nativePtr, String utteranceId);
    private native void nativeOnUtteranceStart(long nativePtr);
}
