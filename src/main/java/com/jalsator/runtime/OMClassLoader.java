/*
 * Finds the runtime's code for the host app and records which class loaders later lookups use. The
 * constructor prefers a runtime bundled inside the app. Otherwise it uses a separately installed
 * runtime package whose signature matches the app's, and it throws when neither is found. The
 * first successful instance fixes the static loaders. forName then resolves names through them,
 * trying the app's own loader only when a separate runtime is in use.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class OMClassLoader {
    // Fully-qualified name of the OMApplication class in the runtime.
    public static final String JALSATOR_OMAPPLICATION_CLASS = "com.jalsator.runtime.OMApplication";

    // Package name of the runtime.
    public static final String JALSATOR_RUNTIME_ID = "com.jalsator.runtime";

    /**
     * Set once, by the first constructor call that succeeds; later instances leave both loaders
     * unchanged.
     */
    public static ClassLoader sClassLoader;
    /**
     * Stays null when the runtime is bundled, because the app's loader is then the primary one.
     */
    public static ClassLoader sFallbackClassLoader;
    private static boolean sInitialized = false;

    private Context mAppContext;
    private Context mRuntimeContext;


    public OMClassLoader(Context compatibleContext) {
        mAppContext = compatibleContext;
        // If the app bundles the runtime, use the app's own context; otherwise fall back
        // to the separately installed runtime APK.
        try {
            // loadClass either returns the class or throws, so reaching the log below means the
            // bundled runtime is present.
            if (mAppContext.getClassLoader()
                    .loadClass(JALSATOR_OMAPPLICATION_CLASS) != null) {
                Log.i("jalsator", "Using bundled runtime from app");
                mRuntimeContext = mAppContext;
            }
        } catch (ClassNotFoundException e) {
            Log.i("jalsator", "No bundled runtime found");
            try {
                // The runtime APK's code runs in this process, so it is used only when it is signed
                // with this app's key.
                if (mAppContext.getPackageManager().checkSignatures(mAppContext.getPackageName(),
                        JALSATOR_RUNTIME_ID) == PackageManager.SIGNATURE_MATCH) {
                    // CONTEXT_INCLUDE_CODE lets the returned context's class loader load the
                    // runtime package's classes.
                    mRuntimeContext = mAppContext.createPackageContext("com.jalsator.runtime",
                            Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
                    Log.i("jalsator", "Using jalsator runtime APK com.jalsator.runtime");
                }
            } catch (PackageManager.NameNotFoundException e1) {
                Log.i("jalsator", "No shared runtime found");
            }
        }

        // Still null here when the runtime package is missing or its signature does not match the
        // app's.
        if (mRuntimeContext == null) {
            Log.e("jalsator", "Could not connect to com.jalsator.runtime or bundled runtime. Is the jalsator runtime APK installed?");
            throw new IllegalStateException("Could not connect to jalsator runtime apk");
        }
        if (!sInitialized) {
            sInitialized = true;
            sClassLoader = mRuntimeContext.getClassLoader();
            if (mRuntimeContext != mAppContext) {
                // If we've loaded a separate runtime APK, keep the app's classloader to fall back on
                // for classes that our runtime doesn't have. e.g. AppCompatActivity.
                sFallbackClassLoader = mAppContext.getClassLoader();
            }
        }
    }

    public Context getOMContext() {
        return mRuntimeContext;
    }

    public String getRuntimePackageName() {
        return mRuntimeContext.getPackageName();
    }

    /**
     * Accepts JNI-style names, e.g. "android/app/Activity" becomes "android.app.Activity", and
     * returns null instead of throwing when the class cannot be found or linked.
     */
    public Class forName(String className) {
        className = className.replace('/', '.');
        try {
            return sClassLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            // if we have a fallback class loader, try to load there
            if (sFallbackClassLoader != null) {
                try {
                    return sFallbackClassLoader.loadClass(className);
                } catch (ClassNotFoundException | NoClassDefFoundError e2) {
                    // Swallow this exception and just log the one for our primary class loader.
                } catch (Exception e2) {
                    Log.e("jalsator", "Unexpected exception attempting to fallback-load " + className + ": " + e2.getMessage(), e2);
                }
            }
            // Logged both when there is no fallback loader and when the fallback also failed.
            Log.w("jalsator", "Couldn't find " + className +
                " (perhaps running on an older version of Android or the jalsator runtime apk?)");
        } catch(NoClassDefFoundError e) {
            // Here the class was found but something it depends on could not be loaded, and the
            // fallback loader is not tried.
            Log.w("jalsator", "Couldn't resolve " + className +
                " (perhaps running on an older version of Android or the jalsator runtime apk?)");
        } catch (Exception ex) {
            Log.w("jalsator", "Couldn't resolve " + className + ": " + ex.getMessage(), ex);
        }
        return null;
    }
}
