/*
 * Android Activity that forwards its lifecycle, input and window callbacks to a handler class
 * loaded at runtime through OMClassLoader, calling that class's static onLifecycleEvent(Activity,
 * String, Object[]) by reflection. Most callbacks send a "pre" name before the super call and the
 * plain name after it. onCreate first checks whether expansion files or permissions, or library
 * decompression, are needed; if so it launches a helper activity for a result, and no hook is
 * called while either flag is set. When a helper returns RESULT_OK, the activity relaunches its
 * own intent in a cleared task so a fresh instance repeats the checks. The class loader and
 * reflected Method are static, so they are set up once per process and shared by all instances.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.jalsator.runtime.decompression.OMBrotliDecompressionActivity;
import com.jalsator.runtime.expansion.OMExpansionActivity;

import java.lang.reflect.Method;
import java.util.Date;

public class OMActivity extends Activity
{
    private static final String TAG = "jalsator";
    /**
     * Request codes let onActivityResult tell the expansion helper's result from the decompression
     * helper's.
     */
    private static final int OM_EXPANSION_ACTIVITY_REQUEST_CODE = 1;
    private static final int OM_BROTLI_DECOMPRESSION_ACTIVITY_REQUEST_CODE = 2;
    protected static final String JALSATOR_LIFECYCLE_HANDLER_ID = "com.jalsator.runtime.OMActivityLifecycleHandler";

    /**
     * Set once the handler lookup has been attempted, even if it failed, so a failed lookup is not
     * retried in the same process.
     */
    private static boolean sInitialized = false;
    /**
     * Stays null if the lookup fails; invoke then catches the resulting exception on every call,
     * logs it and returns null.
     */
    private static Method  sActivityLifecycleHandlerOnLifecycleEvent = null;
    private static Class   sActivityLifecycleHandlerClass = null;
    private static OMClassLoader sOMClassLoader = null;

    /**
     * onCreate recomputes both flags before any hook is sent; while either is true,
     * isInvokedMethodAvailable turns every forward into a no-op.
     */
    private boolean mRequiresExpansionFileSetup = false;
    private boolean mRequiresLibrariesDecompression = true;

    protected void onNewIntent(Intent intent) {
        invoke("preOnNewIntent", intent);
        super.onNewIntent(intent);
        invoke("onNewIntent", intent);
    }

    /**
     * The new instance runs onCreate again and recomputes both flags, so a finished helper leaves
     * them false and forwarding starts.
     */
    private void restartApplicationActivity() {
        // relaunch this activity's intent in a fresh task
        Intent intent = new Intent(getIntent());
        // setFlags replaces the copied intent's flags; CLEAR_TASK with NEW_TASK removes this
        // instance and any helper from the task before the relaunch.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When this result comes from a helper, the requirement flags are still true, so this hook
        // and the last one are skipped.
        invoke("preOnActivityResult", requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        // A non-OK result relaunches the expansion UI, so the app cannot continue until expansion
        // setup succeeds.
        if( requestCode == OM_EXPANSION_ACTIVITY_REQUEST_CODE && mRequiresExpansionFileSetup )
        {
            if( resultCode == RESULT_OK )
            {
                Log.d(TAG, "Restarting OMActivity with expansion file support in place.");
                restartApplicationActivity();
            }
            else
            {
                // expansion setup did not complete; show the expansion UI again
                Log.d(TAG, "Restarting OMExpansionActivity");
                startExpansionActivity();
            }
        }

        if( requestCode == OM_BROTLI_DECOMPRESSION_ACTIVITY_REQUEST_CODE && mRequiresLibrariesDecompression ) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Restarting OMActivity with decompressed libraries.");
                restartApplicationActivity();
            } else {
                Log.d(TAG, "Restarting OMBrotliDecompressionActivity");

                // The list is fetched again; if nothing is left to decompress, restarting lets
                // onCreate find no work and proceed normally.
                String[] fileNames = OMBrotliDecompressionActivity.listFileNamesForDecompression(sOMClassLoader, this, getIntent());
                if (fileNames != null && fileNames.length > 0) {
                    startDecompressionActivity(fileNames);
                } else {
                    restartApplicationActivity();
                }
            }
        }

        invoke("onActivityResult", requestCode, resultCode, data);
    }

    /**
     * Only forwards to the handler; the superclass method is not called.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        invoke("onRequestPermissionsResult", requestCode, permissions, grantResults);
    }

    private void startExpansionActivity() {
        Intent intent = new Intent(this, OMExpansionActivity.class);
        startActivityForResult(intent, OM_EXPANSION_ACTIVITY_REQUEST_CODE);
    }

    private void startDecompressionActivity(String[] fileNames) {
        // Precondition; the assert is checked only when assertions are enabled at runtime.
        assert (fileNames != null && fileNames.length > 0);

        Intent intent = new Intent(this, OMBrotliDecompressionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, OM_BROTLI_DECOMPRESSION_ACTIVITY_REQUEST_CODE);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        // Startup timestamps feed the profiling log that is written at the end of onCreate.
        Date startupDate = new Date();
        String startupProfilingStartMessage = String.format("[%tF %tT.%tL] [startup profiling] OMActivity onCreate", startupDate, startupDate, startupDate);
        Log.d(TAG, startupProfilingStartMessage);
        long startTime = System.currentTimeMillis();

        // Static guard: a later instance in the same process reuses the class loader and Method
        // from the first.
        if( !sInitialized )
        {
            // Pre-load reference to Jalsator Activity Lifecycle Handler for later use
            try {
                sOMClassLoader = new OMClassLoader(getApplicationContext());
                sActivityLifecycleHandlerClass = sOMClassLoader.forName(JALSATOR_LIFECYCLE_HANDLER_ID);
                sActivityLifecycleHandlerOnLifecycleEvent = sActivityLifecycleHandlerClass.getMethod("onLifecycleEvent", Activity.class, String.class, Object[].class);
            }
            catch(Exception e)
            {
                Log.e(TAG, "Couldn't setup link to " + JALSATOR_LIFECYCLE_HANDLER_ID, e);
            }

            // Runs after success or failure alike.
            sInitialized = true;
        }

        mRequiresExpansionFileSetup = OMExpansionActivity.needsPermissionsOrObbFiles(this);

        // An empty or null file list clears the flag, so decompression counts as required only
        // when there is at least one file.
        mRequiresLibrariesDecompression = OMBrotliDecompressionActivity.isLibrariesDecompressionRequired(this);
        String[] fileNames = null;
        if (mRequiresLibrariesDecompression) {
            fileNames = OMBrotliDecompressionActivity.listFileNamesForDecompression(sOMClassLoader, this, getIntent());

            if (fileNames == null || fileNames.length == 0)
                mRequiresLibrariesDecompression = false;
        }

        long afterInitializeTime = System.currentTimeMillis();

        // invoke pre-lifecycle event
        invoke("preOnCreate", getIntent(), savedInstanceState);
        long afterPreOnCreateTime = System.currentTimeMillis();

        super.onCreate(savedInstanceState);
        long afterSuperOnCreateTime = System.currentTimeMillis();

        // setup activities to manage sub-requirements
        if( mRequiresExpansionFileSetup ) {
            startExpansionActivity();
        }
        if (mRequiresLibrariesDecompression) {
            // On this path neither the onCreate hook nor the profiling line runs; the relaunch
            // after a successful helper does both.
            startDecompressionActivity(fileNames);
        } else {
            // last step is to inform Jalsator that we've had an onCreate
            invoke("onCreate", getIntent(), savedInstanceState);

            long afterOnCreateTime = System.currentTimeMillis();
            Date endDate = new Date();
            // Example: start 1000, init done 1040, preOnCreate done 1050, super done 1080, hook
            // done 1200 gives total 200ms (init 40, preOnCreate 10, super.onCreate 30, onCreate
            // 120).
            Log.d(
                    TAG,
                    String.format(
                            "[%tF %tT.%tL] [startup profiling] OMActivity onCreate total time: %dms (init: %dms, preOnCreate: %dms, super.onCreate: %dms, onCreate: %d)",
                            endDate, endDate, endDate,
                            afterOnCreateTime - startTime,
                            afterInitializeTime - startTime,
                            afterPreOnCreateTime - afterInitializeTime,
                            afterSuperOnCreateTime - afterPreOnCreateTime,
                            afterOnCreateTime - afterSuperOnCreateTime
                    )
            );
        }
    }

    /**
     * Removes the files from the OBB directory and quits the application.
     */
    public void expansionFilesFailedValidation()
    {
        OMExpansionActivity.removeFilesFromObbDirectory(this, false);

        finish();               // quit this Activity
        // Ending the process also resets the static fields, so the next launch repeats the handler
        // lookup.
        System.exit(0);         // force quit of application
    }

    public void onDestroy() {
        invoke("preOnDestroy");
        super.onDestroy();
        invoke("onDestroy");
    }

    public void onResume()
    {
        invoke("preOnResume");
        super.onResume();
        invoke("onResume");
    }

    public void onPause()
    {
        invoke("preOnPause");
        super.onPause();
        invoke("onPause");
    }

    public void onStart() {
        invoke("preOnStart");
        super.onStart();
        invoke("onStart");
    }

    public void onStop() {
        invoke("preOnStop");
        super.onStop();
        invoke("onStop");
    }

    protected void onRestart() {
        invoke("preOnRestart");
        super.onRestart();
        invoke("onRestart");
    }

    public void onBackPressed() {
        // A preOnBackPressed result of Boolean.TRUE consumes the press; null or FALSE runs the
        // default back handling and then the post hook.
        Object result = invoke("preOnBackPressed");
        if (!Boolean.TRUE.equals(result)) {
            super.onBackPressed();
            invoke("onBackPressed");
        }
    }

    public void onLowMemory()
    {
        invoke("preOnLowMemory");
        super.onLowMemory();
        invoke("onLowMemory");
    }

    public void onTrimMemory(int level)
    {
        // The pre hook is not given the trim level; only the post hook receives it.
        invoke("preOnTrimMemory");
        super.onTrimMemory(level);
        invoke("onTrimMemory", level);
    }

    protected void onPostCreate(Bundle savedInstanceState)
    {
        invoke("preOnPostCreate");
        super.onPostCreate(savedInstanceState);
        invoke("onPostCreate", savedInstanceState);
    }

    protected void onPostResume()
    {
        invoke("preOnPostResume");
        super.onPostResume();
        invoke("onPostResume");
    }

    protected void onRestoreInstanceState(Bundle b)
    {
        invoke("preOnRestoreInstanceState", b);
        super.onRestoreInstanceState(b);
        invoke("onRestoreInstanceState", b);
    }

    protected void onSaveInstanceState(Bundle b)
    {
        invoke("preOnSaveInstanceState", b);
        super.onSaveInstanceState(b);
        invoke("onSaveInstanceState", b);
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        invoke("preOnWindowFocusChanged", hasFocus);
        super.onWindowFocusChanged(hasFocus);
        invoke("onWindowFocusChanged", hasFocus);
    }

    public void onConfigurationChanged(Configuration newConfig) 
    {
        invoke("preOnConfigurationChanged", newConfig);
        super.onConfigurationChanged(newConfig);
        invoke("onConfigurationChanged", newConfig);
    }


    // Input entry points

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A non-null pre result skips super and becomes the return value. It must be a Boolean,
        // since the cast is outside any catch. Example: pre null, super false, post TRUE returns
        // true; a null post result keeps super's value.
        Object hookResult = invokeOnMain("preDispatchTouchEvent", ev);
        boolean result;
        if (hookResult != null) {
            result = ((Boolean) hookResult).booleanValue();
        } else {
            result = super.dispatchTouchEvent(ev);

            // The post hook receives super's result boxed and may replace it.
            hookResult = invokeOnMain("dispatchTouchEvent", ev, result);
            if (hookResult != null) {
                result = ((Boolean)hookResult).booleanValue();
            }
        }
        return result;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Same rules as dispatchTouchEvent: a non-null pre result skips super, and a non-null post
        // result replaces super's value.
        Object hookResult = invokeOnMain("preDispatchGenericMotionEvent", ev);
        boolean result;
        if (hookResult != null) {
            result = ((Boolean) hookResult).booleanValue();
        } else {
            result = super.dispatchGenericMotionEvent(ev);

            hookResult = invokeOnMain("dispatchGenericMotionEvent", ev, result);
            if (hookResult != null) {
                result = ((Boolean)hookResult).booleanValue();
            }
        }
        return result;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        // Same short-circuit and override rules as dispatchTouchEvent.
        Object hookResult = invokeOnMain("preDispatchTrackballEvent", ev);
        boolean result;
        if (hookResult != null) {
            result = ((Boolean) hookResult).booleanValue();
        } else {
            result = super.dispatchTrackballEvent(ev);

            hookResult = invokeOnMain("dispatchTrackballEvent", ev, result);
            if (hookResult != null) {
                result = ((Boolean)hookResult).booleanValue();
            }
        }
        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // A non-null Boolean from preDispatchKeyEvent skips the framework's key dispatch and is
        // returned as-is.
        Object hookResult = invokeOnMain("preDispatchKeyEvent", ev);
        boolean result;
        if (hookResult != null) {
            result = ((Boolean) hookResult).booleanValue();
        } else {
            result = super.dispatchKeyEvent(ev);

            hookResult = invokeOnMain("dispatchKeyEvent", ev, result);
            if (hookResult != null) {
                result = ((Boolean)hookResult).booleanValue();
            }
        }
        return result;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent ev) {
        // Same short-circuit and override rules as the other dispatch methods.
        Object hookResult = invokeOnMain("preDispatchKeyShortcutEvent", ev);
        boolean result;
        if (hookResult != null) {
            result = ((Boolean) hookResult).booleanValue();
        } else {
            result = super.dispatchKeyShortcutEvent(ev);

            hookResult = invokeOnMain("dispatchKeyShortcutEvent", ev, result);
            if (hookResult != null) {
                result = ((Boolean)hookResult).booleanValue();
            }
        }
        return result;
    }


    // Multi-window mode

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Forwards only, with no pre hook and no superclass call.
        invokeOnMain("onMultiWindowModeChanged", isInMultiWindowMode);
    }


    // Picture in Picture mode

    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        // Forwards only, with no pre hook and no superclass call.
        invokeOnMain("onPictureInPictureModeChanged", isInPictureInPictureMode);
    }


    private boolean isInvokedMethodAvailable()
    {
        // Hooks are live only once neither helper is needed, which in practice means after the
        // restart that follows the helpers.
        return !mRequiresExpansionFileSetup && !mRequiresLibrariesDecompression;
    }

    /**
     * The varargs arrive as one array and are passed through as the Object[] parameter; the first
     * invoke argument is null because the target method is static.
     */
    private Object invoke(String fname, Object...args)
    {
        Object obj = null;
        if( isInvokedMethodAvailable() ) {
            try {
                obj = sActivityLifecycleHandlerOnLifecycleEvent.invoke(null, this, fname, args);
            } catch (Exception e) {
                // Any failure, including a null Method after a failed lookup, is logged and yields
                // null, which callers treat as no result.
                Log.e(TAG, "Couldn't call " + fname, e);
            }
        }

        return obj;
    }

    /**
     * Reused argument array so each input event does not allocate a new one; it is shared by every
     * single-argument invokeOnMain call on this instance.
     */
    final Object[] mSingleArgs = new Object[1];
    private Object invokeOnMain(String fname, final Object arg0)
    {
        Object obj = null;
        if( isInvokedMethodAvailable() ) {
            try {
                mSingleArgs[0] = arg0;
                obj = sActivityLifecycleHandlerOnLifecycleEvent.invoke(null, this, fname, mSingleArgs);
            } catch (Exception e) {
                Log.e(TAG, "Couldn't call " + fname, e);
            }
            // Cleared after the call so the array does not keep the last event object alive.
            mSingleArgs[0] = null;
        }

        return obj;
    }

    /**
     * Two-slot counterpart of mSingleArgs, used by the post-dispatch hooks for the event and
     * super's boxed result.
     */
    final Object[] mPairArgs = new Object[2];
    private Object invokeOnMain(String fname, final Object arg0, final Object arg1)
    {
        Object obj = null;
        if( isInvokedMethodAvailable() ) {
            try {
                mPairArgs[0] = arg0;
                mPairArgs[1] = arg1;
                obj = sActivityLifecycleHandlerOnLifecycleEvent.invoke(null, this, fname, mPairArgs);
            } catch (Exception e) {
                Log.e(TAG, "Couldn't call " + fname, e);
            }
            // Both slots are cleared so neither the event nor the boxed result stays referenced.
            mPairArgs[0] = null;
            mPairArgs[1] = null;
        }

        return obj;
    }
}
