package com.jalsator.runtime;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class keeps track of the app's state by persisting it to a file.
 * One reason we need to do this in onmeta is to help determine whether the
 * app should use the Android System WebView or the bundled Chromium for
 * WebView functionalities. If the app has crashed (either natively or in
 * Java) while running the Chromium WebView, we will fall back to using the
 * Android System WebView on start up to terminate the crash loop.
 */
public final class JalsatorStateTracker {

    // Possible app states
    // These are used to generate a string that identifies the path traversed
    // through the Jalsator app lifecycle.
    //
    // The app state is recorded by appending these characters to a file.
    // To keep this string from getting too long only the following events are recorded:
    //  1. The app was launched.
    //  2. The app was shutdown
    //  3. App crash/exit reporting (CR) process started.
    //  4. App CR process completed [1].
    //  5. Breakpad Dump is generated [2].
    //
    //  [1] If the app crashed during CR this state won't be reached.
    //  [2] This could happen during a crash or during an App not responding (ANR) crash dialog.
    // Only the ones needed to generate the FSM for determining the next app state are included.
    // Any change here should be reflected in JalsatorStateTrackerFSM.java
    public static final char kOSTJalsatorEntry = '0';
    public static final char kOSTAppLaunched = '1';
    public static final char kOSTAppExit = '2';
    public static final char kOSTCrashReportingBegin = '3';
    public static final char kOSTCrashReportingEnd = '4';
    public static final char kOSTBreakpadDumpGenerated = '5';

    private static final String JALSATOR_CACHE_DIR = "jalsator_cache";
    private static final String STATE_FILE_NAME = "state_tracking";
    private static final String CR_FAIL_COUNTER_FILE_NAME = "state_tracking_cr_fail_counter";
    private static final String TAG = "jalsator";

    // Maximum number of consecutive CR failures in which we will continue
    // to attempt CR before giving up.
    private static final int MAX_CONSECUTIVE_CR_FAILS = 2;
    /**
     * Size limit in bytes. Each state is one ASCII byte, so at most 128 events are parsed; a
     * larger file gives OST_ERR without being read.
     */
    private static final long MAX_STATE_FILE_SIZE = 128;

    private final File mStateFile;
    private final File mCRFailCounterFile;
    // This is a cached boolean set on start-up before jalsator starts creating
    // subprocesses to avoid re-reading files which might change.
    private boolean mShouldUseCRFallback;

    /**
     * The files live in jalsator_cache under the app's files directory. Nothing here creates that
     * directory, so opening the files fails until it exists.
     */
    public static JalsatorStateTracker create(final Context context) {
        final File dir = new File(context.getFilesDir(), JALSATOR_CACHE_DIR);

        final File stateFile = new File(dir, STATE_FILE_NAME);
        final File crFailCounterFile = new File(dir, CR_FAIL_COUNTER_FILE_NAME);
        return new JalsatorStateTracker(stateFile, crFailCounterFile);
    }

    public JalsatorStateTracker(final File stateFile, final File crFailCounterFile) {
        mStateFile = stateFile;
        mCRFailCounterFile = crFailCounterFile;
        mShouldUseCRFallback = false;
    }

    /**
     * Call once at start-up, before shouldUseCRFallback is read. A certain CR failure switches to
     * the fallback at once. An uncertain one bumps the counter, so the fallback starts on the
     * third consecutive uncertain failure (count 3 > 2). Any other state resets the count.
     */
    public void processPreviousStateFile() {
        JalsatorStateTrackerFSM.OSTAppState prevAppState = getPreviousAppState();
        switch (prevAppState) {
            case OST_CR_FAILED_CERTAIN:
                mShouldUseCRFallback = true;
                break;
            case OST_CR_FAILED_UNCERTAIN:
                // Increase the CR fail count and decide whether we should use the
                // CR fallback depending on whether it has exceeded the maximum attempts.
                if (bumpAndGetCRFailCounter() > MAX_CONSECUTIVE_CR_FAILS)
                    mShouldUseCRFallback = true;
                break;
            default:
                // In most cases reset the consecutive failure count.
                resetCRFailCounter();
        }
    }

    public boolean shouldUseCRFallback() {
        return mShouldUseCRFallback;
    }

    public JalsatorStateTrackerFSM.OSTAppState getPreviousAppState() {
        JalsatorStateTrackerFSM.OSTAppState jalsatorAppState = JalsatorStateTrackerFSM.OSTAppState.OST_ERR;
        BufferedReader reader = null;
        String osStateStr;
        FileInputStream is;

        try {
            // A missing file has length 0 and then fails to open, which also gives OST_ERR without
            // logging.
            if (mStateFile.length() > MAX_STATE_FILE_SIZE)
                return jalsatorAppState;

            is = new FileInputStream(mStateFile);
            reader = new BufferedReader(new InputStreamReader(is, "US-ASCII"));
            // Only the first line is parsed. An empty file yields null, which makes run throw;
            // that is logged and gives OST_ERR.
            osStateStr = reader.readLine();

            jalsatorAppState = JalsatorStateTrackerFSM.run(osStateStr);
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            Log.e(TAG,
                  "JalsatorStateTracker: Failed to get previous App state from file. Default to OST_ERR.",
                  e);
        } finally {
            closeQuietly(reader);
        }

        return jalsatorAppState;
    }

    public void logState(char jalsatorAppState) {
        FileOutputStream os = null;
        try {
            // kOSTJalsatorEntry truncates the file and starts a new history; every other state
            // appends. The file therefore holds the events since the last entry, e.g. "0134".
            os = new FileOutputStream(mStateFile, jalsatorAppState != kOSTJalsatorEntry);
            os.write(jalsatorAppState);
        } catch (Exception e) {
            // Removing the file after a failed write makes the next read give OST_ERR instead of a
            // partial history.
            mStateFile.delete();
        } finally {
            closeQuietly(os);
        }
    }

    public int bumpAndGetCRFailCounter() {
        // A missing or unreadable counter reads as 0, so the first bump returns 1.
        int newCount = getCounterFromFile(mCRFailCounterFile) + 1;
        writeCounterToFile(mCRFailCounterFile, newCount);
        return newCount;
    }

    public void resetCRFailCounter() {
        writeCounterToFile(mCRFailCounterFile, 0);
    }

    private static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignorable) {
            Log.e(TAG, "JalsatorStateTracker: Failed to close file stream.", ignorable);
        }
    }

    private int getCounterFromFile(File counterFile) {
        DataInputStream dis = null;
        int consecutiveFailCount = 0;

        try {
            dis = new DataInputStream(new FileInputStream(counterFile));
            // readInt reads four big-endian bytes, matching writeInt below.
            consecutiveFailCount = dis.readInt();
        } catch (Exception e) {
            Log.e(TAG, "JalsatorStateTracker: Failed to read counter from file. Default to 0.", e);
        } finally {
            closeQuietly(dis);
        }
        return consecutiveFailCount;
    }

    private void writeCounterToFile(File counterFile, int counterVal) {
        DataOutputStream dos = null;

        try {
            dos = new DataOutputStream(new FileOutputStream(counterFile));
            dos.writeInt(counterVal);
        } catch (Exception e) {
            // A deleted counter file reads back as 0.
            counterFile.delete();
        } finally {
            closeQuietly(dos);
        }
    }
}
