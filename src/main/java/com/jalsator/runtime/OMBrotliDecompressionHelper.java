package com.jalsator.runtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class OMBrotliDecompressionHelper {
    private static final String TAG = "jalsator";

    private static final String BROTLI_DECOMPRESSION_INTENT_EXTRA = "IntentToBroadcastOnCompletion";
    private static final String BROTLI_DECOMPRESSION_ACTION = "BrotliDecompressionAction";
    private static final String BROTLI_DECOMPRESSION_RESULT_CODE_EXTRA = "BrotliDecompressionResultCode";
    private static final String LAST_BROTLI_DECOMPRESSION_ATTEMPT_TIME_FILE_NAME = "last_decompressed_time";

    /**
     * 86,400,000 ms.
     */
    private static final long ONE_DAY_IN_MILLIS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
    // Returned by readLastDecompressionAttemptTimestampFromFile() if there is no file.
    private static final long DISTANT_PAST_TIMESTAMP = 0;

    /**
     * These codes are what decompressFiles returns, and they are written into every delivered
     * intent.
     */
    private enum BrotliDecompressionResult {
        SUCCESS(0), DISK_FULL_ERROR(1), ERROR(2);

        private final int mResultCode;

        BrotliDecompressionResult(int resultCode) {
            this.mResultCode = resultCode;
        }

        int getCode() {
            return mResultCode;
        }

        static BrotliDecompressionResult getResult(int resultCode) {
            for (BrotliDecompressionResult result : BrotliDecompressionResult.values()) {
                if (resultCode == result.getCode()) {
                    return result;
                }
            }
            // Any unrecognised code maps to ERROR, so an unknown code is never treated as success.
            return BrotliDecompressionResult.ERROR;
        }
    }

    /**
     * Transitions: NOT_IN_PROGRESS moves to IN_PROGRESS when a run is claimed. IN_PROGRESS moves
     * to COMPLETED on success, or back to NOT_IN_PROGRESS on failure. Nothing here ever moves the
     * state out of COMPLETED.
     */
    private enum BrotliDecompressionState {
        NOT_IN_PROGRESS(0),
        IN_PROGRESS(1),
        COMPLETED(2);

        private final int mState;
        BrotliDecompressionState(int state) {
            this.mState = state;
        }
    }

    /**
     * This is read and written only while sStateLock is held.
     */
    private static BrotliDecompressionState sAppDecompressionState =
            BrotliDecompressionState.NOT_IN_PROGRESS;

    /**
     * This is guarded by sStateLock. Entries are removed only by handleDecompressionResult.
     */
    private static Queue<IntentWrapper> sIntentsToBroadcastOnCompletion =
            new LinkedList<IntentWrapper>();

    // Serialises the decompression state and the queue of intents to broadcast on completion to
    // ensure that if, for example, an intent arrives at roughly the same time that another
    // decompression thread finishes, the new intent doesn't get added to the queue after the
    // broadcast intents loop through the queue for the first time (and then never get broadcast
    // because enqueuing happened after decompression completion).
    private static ReentrantLock sStateLock = new ReentrantLock();

    /**
     * Determines whether the invoked intent requires startup decompression or not
     * @return true if decompression is required, false otherwise
     */
    public static boolean requiresDecompression() {
        // Decompression is needed only while the library is compressed and not yet fully
        // decompressed.
        return OMApplication.isAppLibraryCompressed() &&
                !OMApplication.isAppLibraryDecompressionComplete();
    }

    /**
     * Gets the path where the application stores its own data
     * @return The data directory path for the application
     * @throws PackageManager.NameNotFoundException
     */
    private static String getApplicationDataDir() throws PackageManager.NameNotFoundException {
        PackageManager packageManager = OMApplication.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                OMApplication.getApplicationPackageName(),
                PackageManager.GET_META_DATA);
        return applicationInfo.dataDir;
    }

    /**
     * Writes the current timestamp to a file.
     * Used to determine whether decompression has been attempted in the last 24 hours to avoid
     * loops over repeated decompression failures.
     */
    public static void writeCurrentDecompressionAttemptTimestampToFile() {
        try {
            String dataDir = getApplicationDataDir();
            // The false argument overwrites the file, so it always holds a single latest
            // timestamp.
            FileWriter fileWriter = new FileWriter(dataDir + "/" +
                    LAST_BROTLI_DECOMPRESSION_ATTEMPT_TIME_FILE_NAME, false);
            PrintWriter printWriter = new PrintWriter(fileWriter);
            try {
                // One decimal line of epoch milliseconds, the format that Long.parseLong reads
                // back.
                printWriter.println(System.currentTimeMillis());
            } finally {
                // Ensure that we don't leak file descriptors.
                printWriter.close();
                fileWriter.close();
            }
        } catch (IOException ex) {
            Log.e(TAG, "Error writing current decompression attempt timestamp to file: " + ex);
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Error finding application data directory: " + ex);
        }
    }

    /**
     * Attempts to read last decompression attempt timestamp from a file.
     * Used to determine whether decompression has been attempted in the last 24 hours to avoid
     * loops over repeated decompression failures.
     *
     * @return The milliseconds since 1970 that decompression was last attempted, or
     *         DISTANT_PAST_TIMESTAMP if the file did not exist or couldn't be read.
     */
    private static long readLastDecompressionAttemptTimestampFromFile() {
        // This value is returned when the file is absent, unreadable or holds no number, or the
        // data directory cannot be found.
        long lastDecompressionAttemptTimestamp = DISTANT_PAST_TIMESTAMP;

        try {
            String dataDir = getApplicationDataDir();

            File lastDecompressedTimeFile =
                    new File(dataDir + "/" + LAST_BROTLI_DECOMPRESSION_ATTEMPT_TIME_FILE_NAME);
            if (lastDecompressedTimeFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(lastDecompressedTimeFile));
                try {
                    // Only the first line is read.
                    lastDecompressionAttemptTimestamp = Long.parseLong(reader.readLine());
                } finally {
                    // Ensure that we don't leak file descriptors.
                    reader.close();
                }
            }
        } catch (IOException | NumberFormatException ex) {
            Log.e(TAG, "Error reading last decompression attempt timestamp from file: " + ex);
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Error finding application data directory: " + ex);
        }

        return lastDecompressionAttemptTimestamp;
    }

    /**
     * Determines whether decompression has been attempted in the last 24 hours.
     *
     * @return true if decompression has been attempted in the last 24 hours, false otherwise
     */
    private static boolean wasDecompressionAttemptedInLast24Hours() {
        long currentTimestamp = System.currentTimeMillis();
        long lastDecompressionAttemptTimestamp = readLastDecompressionAttemptTimestampFromFile();
        // Example: last attempt at 1,000, now 3,601,000, a difference of 3,600,000. That is above
        // zero and below 86,400,000, so this returns true. A timestamp later than now gives a
        // difference of zero or less, so it returns false. A missing file gives 0, so the
        // difference is the whole epoch time and it also returns false.
        return currentTimestamp - lastDecompressionAttemptTimestamp > 0 &&
                currentTimestamp - lastDecompressionAttemptTimestamp < ONE_DAY_IN_MILLIS;
    }

    /**
     * Starts the decompression and either enqueues the provided intent received to be run later
     * after decompression is complete or attempts to run an intent that has already been extracted
     * from the queue after decompression is complete.
     *
     * @param intent intent received to be run later after decompression is complete
     * @param entryPoint entry point that received the intent (activity, service, broadcast receiver
     *                   etc.)
     */
    public static void startDecompression(Intent intent, Class entryPoint) {
        sStateLock.lock();
        // The state is copied while the lock is held, and that copy decides below whether this
        // call starts decompression. Only the call that moves NOT_IN_PROGRESS to IN_PROGRESS sees
        // NOT_IN_PROGRESS, so only that call starts a thread. Later callers see IN_PROGRESS and
        // only enqueue.
        BrotliDecompressionState state = sAppDecompressionState;
        try {
            // If the intent is the notification passed to an activity after decompression fails,
            // we don't want to loop back and attempt decompression again.
            boolean intentFromActivity = isIntentFromActivity(intent);

            // If decompression isn't running yet and was already attempted in the past 24 hours,
            // skip.
            boolean skipDecompressionIntent = (state == BrotliDecompressionState.NOT_IN_PROGRESS)
                    && !intentFromActivity && wasDecompressionAttemptedInLast24Hours();

            // Returning inside the try still releases the lock through the finally. A skipped
            // intent is dropped, not queued.
            if (skipDecompressionIntent) {
                Log.d(TAG, "Skipping decompression.");
                return;
            }

            // At this point we are certain we need to perform decompression or handle an intent
            if (state == BrotliDecompressionState.NOT_IN_PROGRESS) {
                // Later callers see IN_PROGRESS and only enqueue, so the thread is started once
                // per run.
                sAppDecompressionState = BrotliDecompressionState.IN_PROGRESS;
            }
            // Enqueue the intent to be delivered once decompression finishes
            sIntentsToBroadcastOnCompletion.add(IntentWrapper.getInstance(intent, entryPoint));
        } finally {
            sStateLock.unlock();
        }

        // State was still NOT_IN_PROGRESS when we checked (as opposed to COMPLETED or IN_PROGRESS)
        if (state == BrotliDecompressionState.NOT_IN_PROGRESS) {
            // An empty file list means there is nothing to decompress. Success is reported on this
            // thread, which moves the state to COMPLETED and delivers the queue.
            String[] fileNames = OMApplication.getFileNamesForDecompression();
            if (fileNames.length > 0) {
                startDecompressionThread(fileNames);
            } else {
                handleDecompressionResult(BrotliDecompressionResult.SUCCESS);
            }
        } else if (state == BrotliDecompressionState.COMPLETED) {
            // Decompression complete, start any intents that were queued
            handleDecompressionResult(BrotliDecompressionResult.SUCCESS);
        }
    }

    /**
     * A null action counts as not coming from the activity.
     */
    private static boolean isIntentFromActivity(Intent intent) {
        String action = intent.getAction();
        return action != null && action.equals(BROTLI_DECOMPRESSION_ACTION);
    }

    /**
     * Starts the decompression thread and broadcasts the result of decompression when done.
     *
     * @param fileNames names of the files to be decompressed
     */
    private static void startDecompressionThread(final String[] fileNames) {
        try {
            Thread decompressLibrariesThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // This runs on the new thread. The integer result goes through getResult
                    // before handling.
                    int resultCode = OMApplication.decompressFiles(fileNames);
                    handleDecompressionResult(BrotliDecompressionResult.getResult(resultCode));
                }
            });
            decompressLibrariesThread.start();
        } catch (Exception ex) {
            // Decompression errors are reported through the result code; this catches
            // exceptions that arise from starting the thread.
            Log.e(TAG, "Error decompressing libraries: " + ex);
        }
    }

    /**
     * Determines the next state transition based on the decompression result and broadcasts all
     * incoming intents to their destination point.
     */
    private static void handleDecompressionResult(BrotliDecompressionResult result) {
        // This takes the same lock as startDecompression. An intent enqueued before this point is
        // drained here. An intent enqueued after it sees COMPLETED and triggers its own flush.
        sStateLock.lock();
        try {
            // Decompression successful
            if (result == BrotliDecompressionResult.SUCCESS) {
                // Whichever thread has the lock and sees that decompression succeeded moves the
                // state to COMPLETED
                sAppDecompressionState = BrotliDecompressionState.COMPLETED;
            } else {
                // Reset to allow later intents to trigger decompression.
                if (sAppDecompressionState == BrotliDecompressionState.IN_PROGRESS) {
                    // Only IN_PROGRESS is reset, so a failure result never undoes COMPLETED.
                    sAppDecompressionState = BrotliDecompressionState.NOT_IN_PROGRESS;
                }
            }

            // Deliver all intents queued until now, tagged with the result code.
            while (!sIntentsToBroadcastOnCompletion.isEmpty()) {
                // The queue is drained while the lock is held, so every send() runs under
                // sStateLock. Each queued intent gets the same result code, and intents are
                // delivered on failure too, with code 1 or 2.
                IntentWrapper incomingIntentWrapper = sIntentsToBroadcastOnCompletion.remove();
                Intent intentWithResultCode = incomingIntentWrapper.getIntent();
                // putExtra changes the stored Intent object itself, which is the object that
                // send() delivers.
                intentWithResultCode.putExtra(BROTLI_DECOMPRESSION_RESULT_CODE_EXTRA,
                        result.getCode());
                incomingIntentWrapper.send();
            }
        } finally {
            sStateLock.unlock();
        }
    }

    private static class IntentWrapper {
        private Intent mIntent;
        private IntentDeliveryStrategy mDeliveryStrategy;

        private IntentWrapper(Intent intent, IntentDeliveryStrategy deliveryStrategy) {
            this.mIntent = intent;
            this.mDeliveryStrategy = deliveryStrategy;
        }

        /**
         * Creates a new instance of the wrapper based on the entry point that received this intent
         *
         * @param intent intent to be run at a later point in time
         * @param entryPoint entry point that received the intent
         * @return the wrapper for the provided intent
         */
        public static IntentWrapper getInstance(Intent intent, Class entryPoint) {
            IntentWrapper intentWrapper;
            // An OMIntentServiceHandler intent carrying BROTLI_DECOMPRESSION_ACTION wraps the real
            // intent under IntentToBroadcastOnCompletion. That inner intent is broadcast rather
            // than restarting the service.
            if (OMIntentServiceHandler.class.equals(entryPoint)) {
                if (isIntentFromActivity(intent)) {
                    // Service was started by activity for broadcast
                    // Extract intent
                    Intent intentToBroadcast =
                            intent.getExtras().getParcelable(BROTLI_DECOMPRESSION_INTENT_EXTRA);
                    intentWrapper = new
                            IntentWrapper(intentToBroadcast, SendBroadcastStrategy.getInstance());
                } else {
                    // Service created the intent
                    intentWrapper = new
                            IntentWrapper(intent, StartServiceStrategy.getInstance());
                }
            } else if (OMC2DMReceiveBroadcastReceiver.class.equals(entryPoint)) {
                // Broadcast receiver created the intent
                intentWrapper = new
                        IntentWrapper(intent, SendBroadcastStrategy.getInstance());
            } else {
                // Any entry point other than these two is rejected.
                throw new IllegalArgumentException("Unexpected entry point: " + entryPoint);
            }
            return intentWrapper;
        }

        public Intent getIntent() {
            return mIntent;
        }

        public void send() {
            mDeliveryStrategy.send(mIntent);
        }
    }

    private interface IntentDeliveryStrategy {
        void send(Intent intent);
    }

    private static class StartServiceStrategy implements IntentDeliveryStrategy {
        // Looked up by reflection since the intent service may not provide enqueueWork.
        private Method mEnqueueWorkMethod;
        private static StartServiceStrategy instance;

        /**
         * A missing service class throws IllegalArgumentException, and the catch-all below
         * rethrows it as IllegalStateException. Only a missing enqueueWork falls back to
         * startService.
         */
        private StartServiceStrategy() {
            try {
                Class serviceClass = OMApplication.getApplicationClass("com.jalsator.runtime.OMIntentService");
                if (serviceClass == null) {
                    throw new IllegalArgumentException("Error finding intent service class.");
                }

                mEnqueueWorkMethod =
                        serviceClass.getMethod("enqueueWork", Context.class, Intent.class);
            } catch (NoSuchMethodException ex) {
                // Without enqueueWork, fall back to startService.
                mEnqueueWorkMethod = null;
            } catch (Exception ex) {
                throw new IllegalStateException("Error finding intent service method: " + ex);
            }
        }

        public void send(Intent intent) {
            try {
                if (mEnqueueWorkMethod != null) {
                    // The receiver is null because enqueueWork is invoked as a static method.
                    mEnqueueWorkMethod.invoke(null, OMApplication.getApplicationContext(), intent);
                } else {
                    OMApplication.getApplicationContext().startService(intent);
                }
            } catch (Exception ex) {
                // Delivery failures are logged and swallowed, so the drain loop still reaches the
                // remaining intents.
                Log.e(TAG, "Error enqueuing work for intent:" + ex);
            }
        }

        /**
         * The instance is created on first use, so a constructor exception reaches whoever first
         * wraps a service intent.
         */
        public static StartServiceStrategy getInstance() {
            if (instance == null) {
                instance = new StartServiceStrategy();
            }
            return instance;
        }
    }

    private static class SendBroadcastStrategy implements IntentDeliveryStrategy {
        private static SendBroadcastStrategy instance;

        public void send(Intent intent) {
            OMApplication.getApplicationContext().sendBroadcast(intent);
        }

        public static SendBroadcastStrategy getInstance() {
            if (instance == null) {
                instance = new SendBroadcastStrategy();
            }
            return instance;
        }
    }

    /**
     * The button only dismisses the dialog and does not end the app.
     */
    private static AlertDialog createAlertDialogWithExitButton(Context context, String title,
            String message, String exitButtonTitle) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // Setup
        alertDialogBuilder.setTitle(title).setMessage(message)
                .setPositiveButton(exitButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Create
        return alertDialogBuilder.create();
    }

    /**
     * Creates an alert dialog that informs the user of insufficient disk space and encourages them
     * to exit the app (no button will exit when clicked).
     *
     * @return AlertDialog alert dialog to be shown to user
     */
    public static AlertDialog createDiskFullAlertDialog(Context context) {
        String title;
        String message;
        String exitButtonTitle;
        Resources resources = context.getResources();

        title = resources.getString(R.string.disk_space_unavailable_error_title);
        message = resources.getString(R.string.disk_space_unavailable_error_msg);
        exitButtonTitle = resources.getString(R.string.exit_button);

        return createAlertDialogWithExitButton(context, title, message, exitButtonTitle);
    }

    /**
     * Creates an alert dialog that informs the user of errors and encourages them
     * to exit the app (no button will exit when clicked).
     *
     * @return AlertDialog alert dialog to be shown to user
     */
    public static AlertDialog createErrorAlertDialog(Context context) {
        String title;
        String message;
        String exitButtonTitle;
        Resources resources = context.getResources();

        title = resources.getString(R.string.error_title);
        message = resources.getString(R.string.error_msg);
        exitButtonTitle = resources.getString(R.string.exit_button);

        return createAlertDialogWithExitButton(context, title, message, exitButtonTitle);
    }
}
