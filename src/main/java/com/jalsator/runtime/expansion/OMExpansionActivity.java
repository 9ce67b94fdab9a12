/*
 * Holds application start until the main expansion file can be read. Callers use
 * needsPermissionsOrObbFiles to decide, from manifest meta-data, whether to launch this activity
 * at all. On API 23 and later onCreate asks for the storage read permission. onResume and the
 * permission callback both lead to checkMainObb, which either finishes with RESULT_OK or builds,
 * in code, a message with an exit button. removeFilesFromObbDirectory is a separate helper that
 * empties the package's OBB folder.
 */
package com.jalsator.runtime.expansion;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsator.runtime.OMApplication;
import com.jalsator.runtime.R;
import com.jalsator.runtime.decompression.OMBrotliDecompressionActivity;

import java.io.File;

/**
 * Gets the main expansion (OBB) file in place before OMActivity runs the application. It asks for
 * the storage permission the main OBB needs, answers RESULT_OK once the main OBB is readable, and
 * otherwise shows that the expansion file is missing, with a button that exits.
 */
public class OMExpansionActivity extends Activity {
    private static final String TAG = "jalsator";

    /** The main OBB lies in shared storage, so reading it needs this permission. */
    private static final String OBB_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final int OBB_PERMISSION_REQUEST_CODE = 1;
    /**
     * Boolean manifest meta-data; an absent key reads as false, so expansion files count as
     * unused.
     */
    private static final String EXPANSION_FILES_KEY = "com.jalsator.runtime.ExpansionFiles";

    /**
     * @return true when the application uses expansion files and either the storage permission is
     *         not granted or the main OBB is not readable.
     */
    public static boolean needsPermissionsOrObbFiles(Activity activity) {
        Bundle metaData = OMBrotliDecompressionActivity.getMetaData(activity);
        // In this case OMApplication is not initialized here at all.
        if (metaData == null || !metaData.getBoolean(EXPANSION_FILES_KEY)) {
            return false;
        }
        // OMApplication reads the OBB path through its own context. init runs once per process;
        // later calls do nothing.
        OMApplication.init(activity, activity.getClass().getClassLoader(), activity.getIntent());

        // When the permission is missing the OR stops early and getMainObbPath is not called.
        return !isObbPermissionGranted(activity) || OMApplication.getMainObbPath() == null;
    }

    /**
     * Deletes the files in the application's OBB folder.
     *
     * @param finishActivity If true, the activity is finished afterwards. A caller that quits the
     *                       application itself passes false.
     */
    public static void removeFilesFromObbDirectory(Activity activity, boolean finishActivity) {
        // The same folder OMApplication.getMainObbPath looks in.
        File obbDirectory = new File(Environment.getExternalStorageDirectory(),
                "Android" + File.separator + "obb" + File.separator + activity.getPackageName());
        // listFiles gives null when the folder does not exist or cannot be listed, and then
        // nothing is deleted.
        File[] files = obbDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only regular files are deleted; subfolders stay. A failed delete is logged and
                // the loop goes on with the next file.
                if (file.isFile() && !file.delete()) {
                    Log.w(TAG, "Could not delete expansion file " + file);
                }
            }
        }

        if (finishActivity) {
            activity.finish();
        }
    }

    private static boolean isObbPermissionGranted(Activity activity) {
        // Checks this process's own pid and uid, so the answer is this app's own grant.
        return activity.checkPermission(OBB_PERMISSION, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Before API 23 the permission is granted at install time.
        if (!isObbPermissionGranted(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[] { OBB_PERMISSION }, OBB_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While the permission is being asked for, onRequestPermissionsResult checks instead.
        if (isObbPermissionGranted(this)) {
            checkMainObb();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant is read again inside checkMainObb rather than taken from grantResults, so a
        // denial leads to the missing-file screen.
        if (requestCode == OBB_PERMISSION_REQUEST_CODE) {
            checkMainObb();
        }
    }

    private void checkMainObb() {
        if (isObbPermissionGranted(this) && OMApplication.getMainObbPath() != null) {
            // OMActivity restarts the application on this result.
            setResult(RESULT_OK);
            finish();
        } else {
            showExpansionFileMissing();
        }
    }

    private void showExpansionFileMissing() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 density-independent pixels turned into pixels; for example, a density of 2.0 gives
        // 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        // The text is looked up by name in the running package's resources, not through this
        // library's R like the button label below.
        message.setText(getResources().getIdentifier("expansion_file_missing", "string", getPackageName()));
        layout.addView(message);

        Button exitButton = new Button(this);
        exitButton.setText(R.string.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OMActivity waits below this activity and would start it again, so the whole
                // task is finished.
                finishAffinity();
            }
        });
        layout.addView(exitButton);

        // Replaces whatever content the activity showed before.
        setContentView(layout);
    }
}
