/*
 * Checks what OMSpellChecker reports to the native runtime, read back from the calls Host records.
 * The checker gets native pointer 33 through its private setNativePtr, and every answer becomes a
 * nativeOnGetSuggestions(33, suggestions, flag) call. With no spell-checker session, a request is
 * answered at once with nothing. Results passed to onGetSentenceSuggestions are filtered by their
 * attributes before they go out.
 */
package com.jalsator.runtime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SuggestionsInfo;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** Job 33: spell checking for the native runtime. */
@RunWith(RobolectricTestRunner.class)
public class OMSpellCheckerTest {
    private OMSpellChecker mChecker;

    @Before
    public void launch() throws Exception {
        Host.launch();
        mChecker = new OMSpellChecker();
        Method setNativePtr = OMSpellChecker.class.getDeclaredMethod("setNativePtr", long.class);
        setNativePtr.setAccessible(true);
        setNativePtr.invoke(mChecker, 33L);
        // Cleared after the pointer is set, so the record holds only the calls the tests cause.
        Host.clearNativeCalls();
    }

    @Test
    public void withoutASessionTheAnswerIsEmptyAtOnce() {
        // No session exists here, so the answer comes synchronously as an empty list with false,
        // and no languages are offered either.
        mChecker.getSuggestionsForWord("helo", "en", 5);
        assertEquals(asList("OMSpellChecker.nativeOnGetSuggestions(33, [], false)"), Host.nativeCalls());
        assertEquals(0, mChecker.getAvailableLanguages().length);
        mChecker.endSession();
    }

    private static SentenceSuggestionsInfo sentence(int attributes, String... suggestions) {
        // A single SuggestionsInfo covering offset 0, length 4, the span of one four-letter word
        // such as "helo".
        return new SentenceSuggestionsInfo(new SuggestionsInfo[] { new SuggestionsInfo(attributes, suggestions) },
            new int[] { 0 }, new int[] { 4 });
    }

    @Test
    public void suggestionsGoOutOnlyForAWrongWordWithRecommendations() {
        mChecker.onGetSentenceSuggestions(new SentenceSuggestionsInfo[] {
            sentence(SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO | SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS,
                "hello", "help") });
        mChecker.onGetSentenceSuggestions(new SentenceSuggestionsInfo[] {
            sentence(SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO, "hello") });
        mChecker.onGetSentenceSuggestions(new SentenceSuggestionsInfo[] {
            sentence(SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY, "hello") });
        // The flag is true whenever the word looks like a typo. The words go out only when
        // recommended suggestions are flagged as well, and a dictionary word gets an empty list
        // and false.
        assertEquals(asList(
            "OMSpellChecker.nativeOnGetSuggestions(33, [hello, help], true)",
            "OMSpellChecker.nativeOnGetSuggestions(33, [], true)",
            "OMSpellChecker.nativeOnGetSuggestions(33, [], false)"), Host.nativeCalls());
    }
}
