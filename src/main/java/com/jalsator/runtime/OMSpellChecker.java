/*
 * Wraps an Android spell checker session so native code can ask for suggestions for one word and
 * get back a single callback. getSuggestionsForWord restarts the session whenever the requested
 * language changes, then submits the text. The framework answers through onGetSentenceSuggestions,
 * which reduces the first word's result to a suggestion array plus a misspelled flag and passes
 * both to native code with mNativePtr. The session and locale are shared state that restartSession
 * replaces and endSession clears.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.os.Build;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OMSpellChecker implements SpellCheckerSession.SpellCheckerSessionListener {
    private SpellCheckerSession mSpellCheckerSession;
    private TextServicesManager mTextServicesManager;
    private Locale mCurrentLocale;
    private long mNativePtr;

    private void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    /**
     * Closes any previous session before opening one for mCurrentLocale, so this object holds at
     * most one session. The system service is looked up again from the application context on each
     * restart.
     */
    private void restartSession() {
        endSession();
        mTextServicesManager =
                (TextServicesManager) OMApplication.getApplicationContext().getSystemService(
                        Context.TEXT_SERVICES_MANAGER_SERVICE);
        mSpellCheckerSession = mTextServicesManager.newSpellCheckerSession(null,
                mCurrentLocale, this, false);
    }

    public void endSession() {
        if (mSpellCheckerSession != null) {
            mSpellCheckerSession.close();
            mSpellCheckerSession = null;
        }
    }

    private void setLocale(Locale locale) {
        mCurrentLocale = locale;
        restartSession();
    }

    /**
     * Only the language part of the current locale is compared. Example: with current locale fr
     * and language "de", the session restarts with new Locale("de"). A null language never equals
     * the current language, so each call with null restarts the session on the default locale.
     */
    public void getSuggestionsForWord(final String text, String language, final int maxSuggestions) {
        if (mCurrentLocale == null ||
                !mCurrentLocale.getLanguage().equals(language)) {
            Locale locale = language == null ? Locale.getDefault()
                                             : new Locale(language);
            setLocale(locale);
        }

        // Either branch ends in one native callback. Without a session, that callback happens
        // synchronously on this thread with an empty array and wrongWord false.
        if (!isSessionActive()) {
            // No session is available; report an empty result.
            onGetSentenceSuggestions(new SentenceSuggestionsInfo[0]);
        } else {
            TextInfo textInfo = new TextInfo(text);
            // From Jelly Bean on, sentence-level suggestions are requested, so the answer reaches
            // onGetSentenceSuggestions. The older word-level request answers through
            // onGetSuggestions instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mSpellCheckerSession.getSentenceSuggestions(new TextInfo[] { textInfo }, maxSuggestions);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mSpellCheckerSession.getSuggestions(textInfo, maxSuggestions);
            }
        }
    }

    private boolean isSessionActive() {
        return mSpellCheckerSession != null;
    }

    @Override
    public void onGetSuggestions(SuggestionsInfo[] results) {
        // Word-level results are ignored.
    }

    @Override
    public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] sentenceSuggestionsInfos) {
        // Only the first sentence and its first word are examined. Example: if only
        // RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS is set, wrongWord is true and every suggestion
        // is copied. If RESULT_ATTR_IN_THE_DICTIONARY is set, wrongWord is false and the array is
        // empty.
        List<String> suggestions = new ArrayList<String>();
        boolean wrongWord = false;
        if (sentenceSuggestionsInfos.length > 0) {
            SentenceSuggestionsInfo info = sentenceSuggestionsInfos[0];

            if (info.getSuggestionsCount() > 0) {
                SuggestionsInfo wordInfo = info.getSuggestionsInfoAt(0);
                wrongWord = (wordInfo.getSuggestionsAttributes() & SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY) == 0;

                if (wrongWord && (wordInfo.getSuggestionsAttributes() & SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS) != 0) {
                    final int N = wordInfo.getSuggestionsCount();
                    for (int i = 0; i < N; ++i) {
                        suggestions.add(wordInfo.getSuggestionAt(i));
                    }
                }
            }
        }

        String suggestionsArray[] = suggestions.toArray(new String[0]);

        nativeOnGetSuggestions(mNativePtr, suggestionsArray, wrongWord);
    }

    /**
     * Obtain a list of available languages.
     */
    public String[] getAvailableLanguages() {
        String[] results;
        // Each subtype contributes its locale string, in subtype order. With no session the null
        // field throws here, and like any other exception that yields an empty array.
        try {
            SpellCheckerInfo sci = mSpellCheckerSession.getSpellChecker();
            int count = sci.getSubtypeCount();
            results = new String[count];
            for (int i = 0; i < count; i++) {
                results[i] = sci.getSubtypeAt(i).getLocale();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Do not propagate this exception.
            results = new String[0];
        }

        return results;
    }

    private native void nativeOnGetSuggestions(long nativePtr, String[] suggestions, boolean wrongWord);
}
