package com.jalsator.runtime;

import android.app.AlertDialog;
import android.content.ComponentName;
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
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

public class OMBrotliDecompressionServiceHelper {
    private static final String TAG = "jalsator";

    private static final String BROTLI_DECOMPRESSION_INTENT_EXTRA = "IntentToBroadcastOnCompletion";
    private static final String BROTLI_DECOMPRESSION_RESULT_CODE_EXTRA = "BrotliDecompressionResultCode";
    private static final String BROTLI_DECOMPRESSION_SERVICE_CLASS_NAME =
            "com.jalsator.runtime.decompression.OMBrotliDecompressionService";
    private static final String LAST_BROTLI_DECOMPRESSION_ATTEMPT_TIME_FILE_NAME = "last_decompressed_time";
    /**
     * 86,400,000 ms.
     */
    private static final long ONE_DAY_IN_MILLIS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

    /**
     * Determines whether the invoked intent requires startup decompression or not
     * @return true if decompression is required, false otherwise
     */
    public static boolean requiresDecompression() {
      return OMApplication.isAppLibraryCompressed() &&
          !OMApplication.isAppLibraryDecompressionComplete();
    }

    /**
     * Gets the path where the application stores its own data
     * @return The data directory path for the application
     * @throws Exception
     */
    private static String getApplicationDataDir() throws Exception {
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
            // The false argument overwrites the file, so only the latest attempt is kept.
            FileWriter fileWriter = new FileWriter(dataDir + "/" +
                    LAST_BROTLI_DECOMPRESSION_ATTEMPT_TIME_FILE_NAME, false);
            PrintWriter printWriter = new PrintWriter(fileWriter);
            try {
                printWriter.println(System.currentTimeMillis());
            } finally {
                // Ensure that we don't leak file descriptors.
                printWriter.close();
                fileWriter.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Writing current decompression attempt timestamp to file failed: " + ex);
        }
    }

    /**
     * Attempts to read last decompression attempt timestamp from a file.
     * Used to determine whether decompression has been attempted in the last 24 hours to avoid
     * loops over repeated decompression failures.
     * @return The milliseconds since 1970 that decompression was last attempted, or zero if the
     *     time could not be loaded.
     */
    private static long readLastDecompressionAttemptTimestampFromFile() {
        try {
            String dataDir = getApplicationDataDir();

            File lastDecompressedTimeFile =
                    new File(dataDir + "/" + LAST_BROTLI_DECOMPRESSION_ATTEMPT_TIME_FILE_NAME);
            if (lastDecompressedTimeFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(lastDecompressedTimeFile));
                try {
                    // Here a non-numeric line throws NumberFormatException, which the catch below
                    // handles, so bad data also yields zero.
                    return Long.parseLong(reader.readLine());
                } finally {
                    // Ensure that we don't leak file descriptors.
                    reader.close();
                }
            }
        } catch (Exception ex) {
            // If we don't find the timestamp file or it contains invalid data, return zero.
            Log.e(TAG, "Reading last decompression attempt timestamp from file failed: " + ex);
        }

        // This is reached when the file is missing, unreadable or invalid. Zero puts the last
        // attempt far outside the one-day window.
        return 0;
    }

    /**
     * Determines whether decompression has been attempted in the last 24 hours.
     *
     * @return true if decompression has been attempted in the last 24 hours, false otherwise
     */
    private static boolean wasDecompressionAttemptedInLast24Hours() {
        long currentTimestamp = System.currentTimeMillis();
        long lastDecompressionAttemptTimestamp = readLastDecompressionAttemptTimestampFromFile();
        // The window is the same as the other helper's. A zero timestamp from a failed read makes
        // this false, so decompression is attempted.
        return currentTimestamp - lastDecompressionAttemptTimestamp > 0 &&
                currentTimestamp - lastDecompressionAttemptTimestamp < ONE_DAY_IN_MILLIS;
    }

    /**
     * Checks whether to attempt decompression and starts the decompression service by adding the
     * provided intent as an extra of the decompression service intent if necessary.
     *
     * @param intent intent received to be run in full after decompression is complete
     */
    public static void startService(Intent intent) {
        // The timestamp file is the only gate here. There is no in-progress state, and a skipped
        // intent is dropped rather than kept.
        if (wasDecompressionAttemptedInLast24Hours()) {
            Log.d(TAG, "Skipping call to decompression service.");
            return;
        }

        Intent decompressionServiceIntent = new Intent();
        decompressionServiceIntent.setComponent(new ComponentName(
                OMApplication.getApplicationPackageName(), BROTLI_DECOMPRESSION_SERVICE_CLASS_NAME));
        // The original intent travels as a Parcelable extra under IntentToBroadcastOnCompletion.
        // The same key is used to unwrap it after decompression.
        decompressionServiceIntent.putExtra(BROTLI_DECOMPRESSION_INTENT_EXTRA, intent);
        ComponentName componentName;
        try {
            componentName = OMApplication.getApplicationContext().startService(decompressionServiceIntent);
            // startService returns null when no matching service component is found.
            if (componentName == null) {
                throw new RuntimeException("Couldn't find decompression service. Cannot continue without decompression.");
            }
        } catch (Exception ex) {
            // The null-component exception above is also caught here, so callers always see one
            // RuntimeException with this prefix.
            throw new RuntimeException("Error starting decompression service: " + ex);
        }
    }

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
