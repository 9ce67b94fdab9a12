package com.jalsator.runtime.decompression;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.jalsator.runtime.OMClassLoader;
import com.jalsator.runtime.OMIntentService;

import java.lang.reflect.Method;

public class OMBrotliDecompressionActivity extends Activity {
  private static final String TAG = "jalsator";

  private static final String BROTLI_COMPRESSION_KEY = "com.jalsator.runtime.BrotliCompression";

  private static final String OMAPPLICATION_CLASS_NAME = "com.jalsator.runtime.OMApplication";
  private static final String OMBROTLI_DECOMPRESSION_HELPER_CLASS_NAME = "com.jalsator.runtime.OMBrotliDecompressionHelper";
  private static final String CREATE_DISK_FULL_ALERT_DIALOG_METHOD_NAME = "createDiskFullAlertDialog";
  private static final String CREATE_ERROR_ALERT_DIALOG_METHOD_NAME = "createErrorAlertDialog";
  private static final String GET_FILE_NAMES_FOR_DECOMPRESSION_METHOD_NAME = "getFileNamesForDecompression";

  private static final String BROTLI_DECOMPRESSION_ACTION = "BrotliDecompressionAction";
  private static final String BROTLI_DECOMPRESSION_ACTION_ON_COMPLETION = "BrotliDecompressionActionOnCompletion";
  private static final String BROTLI_DECOMPRESSION_INTENT_EXTRA = "IntentToBroadcastOnCompletion";
  private static final String BROTLI_DECOMPRESSION_RESULT_CODE_EXTRA = "BrotliDecompressionResultCode";

  private static final String COMPLETION_PERMISSION_SUFFIX = ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

  private static final String ERROR_ALERT_DIALOG_TAG = "ErrorAlertDialog";

  private static final boolean DEBUG = false;

  private static boolean sAppDecompressionCompleted = false;

  private BroadcastReceiver mDecompressionCompletionBroadcastReceiver;
  private ValueAnimator mAnimator;
  private boolean mInitialized = false;
  private Intent mServiceIntent = null;
  // Indicates that the work was enqueued for the intent service, but didn't complete yet
  private boolean mDecompressionWorkIsEnqueued = false;

  /**
   * Result codes reported by the decompression service in the completion broadcast.
   */
  private enum BrotliDecompressionResult {
    SUCCESS(0),
    DISK_FULL_ERROR(1),
    ERROR(2);

    private final int mResultCode;

    BrotliDecompressionResult(int pResultCode) {
      mResultCode = pResultCode;
    }

    public int getCode() {
      return mResultCode;
    }

    public static BrotliDecompressionResult getResult(int pResultCode) {
      for (BrotliDecompressionResult result : BrotliDecompressionResult.values()) {
        if (pResultCode == result.getCode()) {
          return result;
        }
      }

      // Any code other than 0, 1 or 2 is treated as a generic error, so the error dialog is shown.
      return ERROR;
    }
  }

  /**
   * Get file names for the decompression from OMApplication class. Calling OMApplication init and then
   * return the file names for decompression.
   *
   * @param pOmClassLoader - class loader used to load the OMApplication class.
   * @param pContext - context needed for init method.
   * @param pExecutionIntent - intent needed to be passed to init method.
   * @return file names for decompression
   */
  public static String[] listFileNamesForDecompression(OMClassLoader pOmClassLoader, Context pContext, Intent pExecutionIntent) {
    try {
      final Class omApplicationClass = pOmClassLoader.forName(OMAPPLICATION_CLASS_NAME);
      invokeOMApplicationInit(omApplicationClass, pContext, pExecutionIntent);

      // A failed lookup, or a return value that is not a String[], surfaces as the
      // IllegalStateException below.
      return (String[]) invokeOMApplicationMethod(omApplicationClass, GET_FILE_NAMES_FOR_DECOMPRESSION_METHOD_NAME);

    } catch (Exception e) {
      throw new IllegalStateException(
        "Error listing filenames for decompression", e);
    }
  }

  /**
   * Helper method calling to init method of OMApplication class.
   *
   * @param pOmApplicationClass - OMApplication class for calling init method on.
   * @param pContext - context needed for init method.
   * @param pExecutionIntent - intent needed for init method.
   */
  private static void invokeOMApplicationInit(Class pOmApplicationClass, Context pContext, Intent pExecutionIntent) {
    Class[] argList = new Class[]{Context.class, ClassLoader.class, Intent.class};
    Method initMethod;

    try {
      initMethod = pOmApplicationClass.getMethod("init", argList);
      // init is static, so the receiver is null. The loader passed is the one that loaded the
      // context's class. Failures are only logged, so listing the file names still goes ahead.
      initMethod.invoke(null, pContext, pContext.getClass().getClassLoader(), pExecutionIntent);
    } catch (Exception e) {
      Log.e(TAG, "Error invoking init: " + e);
    }
  }

  /**
   * Call the given OMApplication method with no parameters.
   *
   * @param pOmApplicationClass - OMApplication class for calling the method on.
   * @param pMethodName - name of the method to be called.
   * @return The Object returned by the called method.
   * @throws Exception if calling to method throws.
   */
  private static Object invokeOMApplicationMethod(Class pOmApplicationClass, String pMethodName) throws Exception {
    Method omMethod = pOmApplicationClass.getMethod(pMethodName);

    return omMethod.invoke(null);
  }

  /**
   * Call the given OMApplication method with a parameter.
   *
   * @param pOmApplicationClass - OMApplication class for calling the method on.
   * @param pMethodName - name of the method to be called.
   * @param pParamClass - parameter class type.
   * @param pParamInstance - instance of the parameter class.
   * @return The Object returned by the called method.
   * @throws Exception if calling to method throws.
   */
  private static Object invokeOMApplicationMethod(Class pOmApplicationClass, String pMethodName, Class pParamClass,
    Object pParamInstance) throws Exception {
    Method omMethod = pOmApplicationClass.getMethod(pMethodName, pParamClass);

    return omMethod.invoke(null, pParamInstance);
  }

  /**
   * Is libraries decompression required.
   *
   * @param pContext - Context needed for reading the application metadata.
   * @return - boolean flag
   */
  public static boolean isLibrariesDecompressionRequired(Context pContext) {
    // The completion flag lives per process and is set only on SUCCESS, so a new process checks
    // again. The metadata is read on every call.
    return usesBrotliCompression(pContext)
      && !sAppDecompressionCompleted;
  }

  /**
   * Get application metadata.
   *
   * @param pContext - Context needed for getting metadata.
   * @return - Bundle containing meta data
   */
  public static Bundle getMetaData(Context pContext) {
    Bundle metaData = null;
    PackageManager pm = pContext.getPackageManager();
    try {
      ApplicationInfo ai = pm.getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
      if (ai != null && ai.metaData != null) {
        metaData = ai.metaData;
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to get the applications metadata");
    }

    return metaData;
  }

  /**
   * Is Brotli compression enabled
   *
   * @param pContext Context needed to get meta data of the application.
   * @return decompression enabled flag.
   */
  private static boolean usesBrotliCompression(Context pContext) {
    Bundle metaData = getMetaData(pContext);

    // A missing metadata bundle or a missing key counts as no Brotli compression.
    return metaData == null ? false : metaData.getBoolean(BROTLI_COMPRESSION_KEY);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mDecompressionCompletionBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context pContext, Intent pIntent) {
        // A missing result code reads as 0, which getResult maps to SUCCESS.
        int decompressionResultCode = pIntent.getExtras().getInt(BROTLI_DECOMPRESSION_RESULT_CODE_EXTRA);

        handleBrotliDecompressionResult(BrotliDecompressionResult.getResult(decompressionResultCode));
      }
    };
    IntentFilter completionFilter = new IntentFilter(BROTLI_DECOMPRESSION_ACTION_ON_COMPLETION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // RECEIVER_NOT_EXPORTED exists only from API 33. With it, only broadcasts from this app
      // reach the receiver.
      registerReceiver(mDecompressionCompletionBroadcastReceiver, completionFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      // Below API 33 the receiver is exported, so senders must hold the app's signature-level
      // permission from the manifest, which other apps are not granted.
      registerReceiver(mDecompressionCompletionBroadcastReceiver, completionFilter,
        getPackageName() + COMPLETION_PERMISSION_SUFFIX, null);
    }

    final Drawable background = getWindow().getDecorView().getBackground();
    final ColorMatrix matrix = new ColorMatrix();

    if (background != null) {
      // Saturation runs from full colour to grayscale and back, forever. Each way takes 1.5 s,
      // after a first delay of 1.5 s. When the window has no background there is nothing to tint.
      mAnimator = ValueAnimator.ofFloat(1f, 0f);
      mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator pValueAnimator) {
          // One matrix is shared by all frames, and setSaturation overwrites it each time.
          matrix.setSaturation((float) pValueAnimator.getAnimatedValue());
          ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
          background.setColorFilter(filter);
        }
      });

      mAnimator.setDuration(1500);
      mAnimator.setStartDelay(1500);
      mAnimator.setRepeatMode(ValueAnimator.REVERSE);
      mAnimator.setRepeatCount(ValueAnimator.INFINITE);
      mAnimator.start();
    }

    try {
      if (!mInitialized) {
        mServiceIntent = new Intent(this, OMIntentService.class);
        mServiceIntent.setAction(BROTLI_DECOMPRESSION_ACTION);
        Intent broadcastReceiverIntent = new Intent(BROTLI_DECOMPRESSION_ACTION_ON_COMPLETION);
        // Limiting the completion broadcast to this package lets the unexported receiver in this
        // app get it.
        broadcastReceiverIntent.setPackage(getPackageName());
        mServiceIntent.putExtra(BROTLI_DECOMPRESSION_INTENT_EXTRA, broadcastReceiverIntent);
        mInitialized = true;
      }
    } catch (Exception e) {
      Log.e(TAG, "Error initializing class: " + e);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // This pairs with the registration in onCreate.
    unregisterReceiver(mDecompressionCompletionBroadcastReceiver);
    if (mAnimator != null) {
      // The animation repeats forever, so it has to be stopped here.
      mAnimator.end();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // A null intent means onCreate could not build it, so the activity cannot start its work.
    if (mServiceIntent == null) {
      throw new RuntimeException("Cannot initialize decompression service.");
    }
    try {
      // The flag stops each later onStart, such as a return from the background, from enqueueing a
      // second decompression while one is pending.
      if (!mDecompressionWorkIsEnqueued) {
        OMIntentService.enqueueWork(this, mServiceIntent);
        mDecompressionWorkIsEnqueued = true;
      }
    } catch (Exception e) {
      mDecompressionWorkIsEnqueued = false;
      throw new RuntimeException("Error connecting to decompression service: " + e);
    }
  }

  @Override
  public void onBackPressed() {
    // Back sends the task to the background instead of finishing, so the activity and its
    // completion receiver stay alive.
    moveTaskToBack(true);
  }

  /**
   * Helper method to show a given alert dialog.
   *
   * @param pAlertDialogCreateMethodName - Alert dialog method name to call for alert dialog creation.
   */
  private void showAlertDialog(String pAlertDialogCreateMethodName) {
    // If a dialog with this tag already exists, it is shown again rather than replaced, so the
    // first dialog's message stays even when a later result asks for a different one.
    Fragment prev = getFragmentManager().findFragmentByTag(ERROR_ALERT_DIALOG_TAG);
    FragmentTransaction ft = getFragmentManager().beginTransaction();

    if (prev == null) {
      DialogFragment errorAlertDialogFragment = AlertDialogFragment.newInstance(pAlertDialogCreateMethodName);
      errorAlertDialogFragment.show(ft, ERROR_ALERT_DIALOG_TAG);
    } else {
      ft.show(prev).commit();
    }
  }

  private void handleBrotliDecompressionResult(BrotliDecompressionResult pDecompressionResult) {
    // Clearing the flag first lets the next onStart enqueue the work again, which is how
    // decompression is retried after an error dialog.
    mDecompressionWorkIsEnqueued = false;

    switch (pDecompressionResult) {
      case SUCCESS:
        setResult(Activity.RESULT_OK);
        // After this, isLibrariesDecompressionRequired returns false for the rest of the process.
        sAppDecompressionCompleted = true;
        finish();
        break;
      case DISK_FULL_ERROR:
        showAlertDialog(CREATE_DISK_FULL_ALERT_DIALOG_METHOD_NAME);
        break;
      case ERROR:
        showAlertDialog(CREATE_ERROR_ALERT_DIALOG_METHOD_NAME);
        break;
    }

    // Passing 0 for both arguments turns off the transition animation.
    overridePendingTransition(0, 0);
  }

  /**
   * Inner class for showing alert dialog which displays information about occurred problem.
   */
  public static class AlertDialogFragment extends DialogFragment {
    private static final String ALERT_DIALOG_METHOD_NAME_KEY = "AlertDialogMethodName";

    public static AlertDialogFragment newInstance(String pAlertDialogCreateMethod) {
      AlertDialogFragment fragment = new AlertDialogFragment();

      Bundle alertDialogMethodBundle = new Bundle();
      alertDialogMethodBundle.putString(ALERT_DIALOG_METHOD_NAME_KEY, pAlertDialogCreateMethod);
      fragment.setArguments(alertDialogMethodBundle);

      return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog dialog = null;

      String alertDialogCreateMethodName = getArguments().getString(ALERT_DIALOG_METHOD_NAME_KEY);
      try {
        // A failure here is only logged, and the method then returns null in place of a dialog.
        final OMClassLoader omClassLoader = new OMClassLoader(getContext());
        final Class decompressionServiceHelperClass = omClassLoader
          .forName(OMBROTLI_DECOMPRESSION_HELPER_CLASS_NAME);
        // The helper method is static and takes a Context, and the hosting activity is passed as
        // that Context.
        dialog = (AlertDialog) invokeOMApplicationMethod(decompressionServiceHelperClass, alertDialogCreateMethodName,
          Context.class, getActivity());
      } catch (Exception e) {
        Log.e(TAG, "Couldn't call method " + alertDialogCreateMethodName + " : " + e);
      }

      return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      super.onCancel(dialog);
      Activity containedActivity = getActivity();
      if (containedActivity != null) {
        // Cancelling or dismissing the dialog closes every activity in this task with the same
        // affinity, not just this one.
        containedActivity.finishAffinity();
      }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      Activity containedActivity = getActivity();
      if (containedActivity != null) {
        containedActivity.finishAffinity();
      }
    }
  }
}
