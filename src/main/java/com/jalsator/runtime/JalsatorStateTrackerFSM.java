/*
 * Replays the string of event characters written by JalsatorStateTracker through a fixed table of
 * transitions and returns the state it ends in. A static block fills a two-dimensional table, with
 * one row per OSTAppState ordinal and one column per character code below MAX_TRANSITIONS. It
 * first sets every cell to OST_ERR and then overwrites the few legal transitions, so any event not
 * listed leads to OST_ERR. run starts from OST_START, takes one step per character, and stops
 * early once OST_ERR is reached.
 */
package com.jalsator.runtime;

public final class JalsatorStateTrackerFSM {
    public static enum OSTAppState {
        OST_START,
        OST_ERR,
        OST_JALSATOR_ENTRY,
        OST_APP_RUNNING,
        OST_CR_RUNNING,
        OST_CR_SUCCESS,
        OST_APP_CLOSED,
        OST_APP_CRASHED,
        OST_CR_FAILED_CERTAIN,
        OST_CR_FAILED_UNCERTAIN
    }

    /**
     * Columns cover character codes 0 to 57, so every event character from '0' (code 48) to '9'
     * (code 57) can index the table directly.
     */
    private static final int MAX_TRANSITIONS = 58;
    private static final OSTAppState[][] sStateTransitions;

    static {
        sStateTransitions =
                new OSTAppState[OSTAppState.values().length][MAX_TRANSITIONS];

        // Initialize all transitions to OSTAppState.OST_ERR
        for (OSTAppState appState : OSTAppState.values()) {
            for (int i = 0; i < MAX_TRANSITIONS; i++) {
                sStateTransitions[appState.ordinal()][i] = OSTAppState.OST_ERR;
            }
        }

        // A log must begin with the entry event; from OST_START any other character gives OST_ERR.
        setTransition(
                OSTAppState.OST_START,
                JalsatorStateTracker.kOSTJalsatorEntry,
                OSTAppState.OST_JALSATOR_ENTRY);
        setTransition(
                OSTAppState.OST_JALSATOR_ENTRY,
                JalsatorStateTracker.kOSTAppLaunched,
                OSTAppState.OST_APP_RUNNING);

        // A crash in Jalsator entry before the app was launched is treated
        // as a certain CR failure.
        setTransition(
                OSTAppState.OST_JALSATOR_ENTRY,
                JalsatorStateTracker.kOSTBreakpadDumpGenerated,
                OSTAppState.OST_CR_FAILED_CERTAIN);

        setTransition(
                OSTAppState.OST_APP_RUNNING,
                JalsatorStateTracker.kOSTCrashReportingBegin,
                OSTAppState.OST_CR_RUNNING);
        setTransition(
                OSTAppState.OST_APP_RUNNING,
                JalsatorStateTracker.kOSTAppExit,
                OSTAppState.OST_APP_CLOSED);

        setTransition(
                OSTAppState.OST_APP_RUNNING,
                JalsatorStateTracker.kOSTBreakpadDumpGenerated,
                OSTAppState.OST_CR_FAILED_UNCERTAIN);

        // Repeated crash-reporting begins keep the state at OST_CR_RUNNING, so a log such as
        // "01334" still ends in OST_CR_SUCCESS.
        setTransition(
                OSTAppState.OST_CR_RUNNING,
                JalsatorStateTracker.kOSTCrashReportingBegin,
                OSTAppState.OST_CR_RUNNING);

        setTransition(
                OSTAppState.OST_CR_RUNNING,
                JalsatorStateTracker.kOSTCrashReportingEnd,
                OSTAppState.OST_CR_SUCCESS);
        setTransition(
                OSTAppState.OST_CR_RUNNING,
                JalsatorStateTracker.kOSTAppExit,
                OSTAppState.OST_APP_CLOSED);

        setTransition(
                OSTAppState.OST_CR_RUNNING,
                JalsatorStateTracker.kOSTBreakpadDumpGenerated,
                OSTAppState.OST_CR_FAILED_UNCERTAIN);

        setTransition(
                OSTAppState.OST_CR_SUCCESS,
                JalsatorStateTracker.kOSTCrashReportingBegin,
                OSTAppState.OST_CR_SUCCESS);
        setTransition(
                OSTAppState.OST_CR_SUCCESS,
                JalsatorStateTracker.kOSTCrashReportingEnd,
                OSTAppState.OST_CR_SUCCESS);
        setTransition(
                OSTAppState.OST_CR_SUCCESS,
                JalsatorStateTracker.kOSTAppExit,
                OSTAppState.OST_APP_CLOSED);

        // A dump after reporting succeeded yields OST_APP_CRASHED rather than a CR failure state,
        // e.g. "01345".
        setTransition(
                OSTAppState.OST_CR_SUCCESS,
                JalsatorStateTracker.kOSTBreakpadDumpGenerated,
                OSTAppState.OST_APP_CRASHED);
    }

    private static void setTransition(OSTAppState startAppState, char onInput, OSTAppState nextState) {
        // The char is used as its numeric code, so '5' fills column 53.
        sStateTransitions[startAppState.ordinal()][onInput] = nextState;
    }

    public static OSTAppState run(String stateLog) {
        // The max string length is dictated by the max file size JalsatorStateTracker
        // checks for.
        int logLen = stateLog.length();
        OSTAppState currentState = OSTAppState.OST_START;
        for (int i = 0; i < logLen; i++) {
            int input = stateLog.charAt(i);
            // This check runs before indexing, so a code of 58 or more never reaches the array; it
            // forces OST_ERR and the next check ends the loop.
            if (input >= MAX_TRANSITIONS)
                currentState = OSTAppState.OST_ERR;
            if (currentState == OSTAppState.OST_ERR)
                break;
            // Example: "015" goes from OST_START to OST_JALSATOR_ENTRY to OST_APP_RUNNING to
            // OST_CR_FAILED_UNCERTAIN; an empty log skips the loop and returns OST_START.
            currentState = sStateTransitions[currentState.ordinal()][input];
        }
        return currentState;
    }
}
