/*
 * Boots a runtime for an Android app from Java: it finds the runtime package through a class
 * loader created by reflection, loads native libraries in a fixed order, and offers static helpers
 * that native code calls back into for intents, paths, metadata and the main thread. All state
 * lives in static fields filled by init, so init (directly or through loadApplication) must run
 * before nearly every other method, since most of them dereference sAppContext, sPackageManager or
 * sClassLoader. loadApplication calls init, which binds the security service, loads the bootstrap
 * libraries and purges stale decompressed libraries; it then loads the runtime, Swift and extra
 * libraries through the native faultyLoad. Manifest metadata decides whether libraries are
 * Brotli-compressed, in which case they live in a runtime_libs folder under the app data
 * directory, and whether an expansion file is required. Several of these answers are cached after
 * the first successful lookup.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.jalsator.runtime.security.ISecService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/** A Class to provide a neat API from the Java to the Swift code. */
// This class must be public to allow Java code from outside the package to call it's
// public static methods
public class OMApplication {
    /**
     * Chooses how far loadApplication walks the library list: ENABLE_RUNTIME passes a null stop
     * name, so every runtime, Swift and extra library loads, while DISABLE_RUNTIME stops right
     * after MINIMUM_LIBRARY_WITHOUT_RUNTIME.
     */
    public enum ApplicationLoadingOption
    {
        // Used to load the runtime layer for a regular OS Meta application.
        ENABLE_RUNTIME,
        // Loads the runtime libraries only up to the minimum library without runtime.
        DISABLE_RUNTIME
    }

    /** Tag used for logging. */
    private static final String TAG = "jalsator";

    /** The metadata key that contains the applications library name. */
    private static final String META_DATA_LIBRARY_KEY = "com.jalsator.app.library";
    /** The metadata key that contains the names of the extra libraries to be loaded. */
    private static final String META_DATA_EXTRA_LIBRARIES_KEY = "com.jalsator.app.library.extra";

    /** The metadata key that contains whether the application's libraries are brotli compressed. */
    private static final String BROTLI_COMPRESSION_KEY = "com.jalsator.runtime.BrotliCompression";

    /** The metadata key that contains whether the application uses expansion files. */
    private static final String EXPANSION_FILES_KEY = "com.jalsator.runtime.ExpansionFiles";

    /** A class name to use to load and instantiate the class loader of the runtime. */
    private static final String OM_CLASS_LOADER = "com.jalsator.runtime.OMClassLoader";

    /**
     * Stop marker for DISABLE_RUNTIME. It is compared with equals against each name as it is
     * loaded, so loading halts only at that exact name; if it never appears, loading goes on into
     * the Swift and extra libraries.
     */
    private static final String MINIMUM_LIBRARY_WITHOUT_RUNTIME = "System_jalsator";

    /** The name of the file in the assets that contains the checksum of the main obb. */
    private static final String MAIN_OBB_HASH_ASSET_NAME = "main_obb.sha";
    
    /** Defines a folder to be created inside the applications data directory where
     * the runtime lib path lives
     */
    private static final String APP_DATA_DIR_RUNTIME_LIBS_DIR = "runtime_libs";
    
    /** Defines the location where the compressed assets reside **/ 
    private static final String ASSETS_COMPRESSED_LIBS_DIR = "compressed_libs";
    
    /** The name of the checksum file in the compressed lib assets **/
    private static final String COMPRESSED_LIBS_CHECKSUM_FILE = "adler";
    

    /**
     * A reference to the package manager.
     */
    private static PackageManager sPackageManager = null;
    
    /**
     * The application library name.
     */
    private static String sApplicationLibraryName = null;

    /**
     * A reference to the package name of this bundle.
     */
    private static String sAppPackageName = null;

    /**
     * A reference to the package name of the OS Runtime that will
     * be launched.
     */
    private static String sRuntimePackageName = null;
    
    /**
     * A reference to the application context.
     */
    private static Context sAppContext = null;

    /** A reference to the Runtime context. **/
    private static Context sRuntimeContext = null;

    /** An intent that is used to launch the runtime the first time. */
    private static Intent sLaunchIntent = null;

    /**
     * A handler to the main thread.
     */
    private static Handler sMainThreadHandler = null;

    /**
     * A reference to the class loader of the application.
     */
    private static Object sClassLoader = null;

    /**
     * A reference to the forName method of the class loader of the application.
     */
    private static Method sClassLoaderForNameMethod = null;

    /**
     * A reference to the objective-c selector hash file that can be accessed using
     * the asset manager.
     * We open it here to get a file descriptor that can be sent to the OS Runtime.
     */
    private static AssetFileDescriptor sObjCSelectorFileDescriptor = null;

    /**
     * The dex class loader read from the runtime class loader's public static sClassLoader field
     * during init. It stays null if that reflection fails, and getRuntimeClassLoader hands it out
     * unchanged.
     */
    private static ClassLoader sDexClassLoader = null;

    /** Are we initialized? */
    static private boolean sInitialized = false;
    /** Has the application been loaded? */
    private static boolean sLoaded = false;
    /** Is the library compressed. */
    private static Boolean sIsAppLibraryCompressed = null;
    /**
     * True if the native libraries for bootstrapping OS Meta have been loaded; false
     * otherwise.
     */
    private static boolean sBootstrapLibraryLoaded = false;

    /** The class name for the security service. */
    private static final String SEC_SERVICE_CLASS_NAME = "com.jalsator.runtime.security.SecService";
    /** A reference to the security service used to access Android's KeyStore.
     * The security service needs to run in the application process in order
     * to have access to the keys.
     */
    private static volatile ISecService sSecService = null;

    /** Connection used to bind to the security service running in
     * the application process.
     */
    private static ServiceConnection sServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface yields null for a null binder, which is treated as fatal; Android
            // delivers these callbacks on the main thread, so the exception surfaces there.
            ISecService secService = ISecService.Stub.asInterface(iBinder);
            if (secService == null) {
                throw new IllegalStateException("can't aquire security service connection");
            }

            // Published through OMSecServiceHelper so other code can reach the service once the
            // asynchronous bind has completed.
            OMSecServiceHelper.set(secService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // When the service process dies, both references are cleared. With BIND_AUTO_CREATE
            // the binding stays registered, so onServiceConnected runs again if the service comes
            // back.
            sSecService = null;
            OMSecServiceHelper.set(null);
        }
    };

    /** Does the application use expansion files? */
    private static Boolean sUsesExpansionFiles = null;

    /** the location on the file system of the expansion files for the application. */
    private static final String EXPANSION_PATH =
        File.separator
      + "Android" + File.separator
      + "obb" + File.separator;

    /** Should the faulty library be loaded? */
    private static boolean sUseFaultyLib;

    /**
     * A private constructor to ensure that the class can not be instantiated.
     */
    private OMApplication()
    {
    }

    // Builds an Intent targeting the given application class, or null if the class is not found.
    private static Intent _createLaunchIntent(String targetClassName, String intentAction,
                                              Bundle intentExtras)
    {
        Intent activateIntent = null;

        // Resolved with the loader that loaded the runtime class loader's class, so the target
        // must be visible there. A missing class makes the whole result null, and every caller
        // must check for that.
        Class<?> targetClass = OMApplication.getApplicationClass(targetClassName);
        if (targetClass == null) {
            Log.e(TAG,
                  "Unable to find target class when creating notification");
        } else {
            activateIntent = new Intent(sAppContext, targetClass);
            // The action takes part in PendingIntent matching, so different actions give separate
            // PendingIntents, while extras alone do not.
            activateIntent.setAction(intentAction);
            if (intentExtras != null) {
                activateIntent.putExtras(intentExtras);
            }
        }
        return activateIntent;
    }

    /**
     * A method that can be used from within the Swift code to create a launch
     * <code>PendingIntent</code> that opens the <code>OMActivity</code>.
     *
     * @param intentAction The action to set on the intent.
     * @param intentExtras A bundle of optional extra key-value pairs to include
     *                     in the 'PendingIntent'.
     * @return a PendingIntent that will open the <code>OMActivity</code>, or
     *         <code>null</code> if the activity class is not found.
     */
    public static PendingIntent createForegroundLaunchPendingIntent(String intentAction,
                                                                    Bundle intentExtras) {
        PendingIntent foregroundLaunchIntent = null;
        // Always targets OMActivity; a null Intent from the helper short-circuits to a null
        // PendingIntent.
        Intent activateIntent = _createLaunchIntent("com.jalsator.runtime.OMActivity", intentAction,
                intentExtras);

        if (activateIntent != null) {
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent that
            // matches by component, action, data and categories (extras are ignored when
            // matching). A PendingIntent handed out before for the same action stops working, and
            // only the new extras are delivered.
            foregroundLaunchIntent =
                PendingIntent.getActivity(
                  sAppContext, 0, activateIntent,
                  PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return foregroundLaunchIntent;
    }

    /**
     * Targets OMIntentService instead of OMActivity and returns the plain Intent, so callers can
     * start the service themselves; the result is null when the class is missing.
     */
    public static Intent createBackgroundLaunchIntent(String intentAction,
                                                      Bundle intentExtras) {
        return
            _createLaunchIntent("com.jalsator.runtime.OMIntentService",
                                intentAction, intentExtras);
    }

    public static PendingIntent createBackgroundLaunchPendingIntent(String intentAction,
                                                                    Bundle intentExtras) {
        PendingIntent backgroundLaunchIntent = null;
        Intent activateIntent = createBackgroundLaunchIntent(intentAction,
                                                             intentExtras);

        if (activateIntent != null) {
            // Same cancel-and-replace rule as the foreground variant, but created through
            // getService, so firing it starts the intent service rather than an activity.
            backgroundLaunchIntent =
                PendingIntent.getService(
                      sAppContext, 0, activateIntent,
                      PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return backgroundLaunchIntent;
    }

    /**
     * A method that can be used from within the Swift code to handle an intent.
     *
     * @param intent The intent to handle.
     * @param activated A flag passed on to the native handler.
     */
    public static void handleIntent(Intent intent, boolean activated) {
        // Intent does not override equals, so this rejects only the exact object stored by init,
        // not a copy with the same contents.
        if (intent.equals(sLaunchIntent)) {
            Log.e(TAG, "Trying to handle launch intent; this shouldn't happen! Intent: " + intent);
            return;
        }

        _handleIntent(intent, activated);
    }

    public static void handleBackgroundLaunch() {
        // Handle failure in handling the main bundle.
        if ((usesExpansionFiles()) && (getMainObbPath() == null)) {
            // Checked only when the manifest asks for expansion files. usesExpansionFiles may
            // itself throw if metadata is missing, and getMainObbPath returns null when the obb
            // for the installed versionCode is absent or unreadable, so the native background
            // launch never starts without its main bundle.
            throw new RuntimeException(
                "The main expansion file is missing"
                    + " - we cannot launch in the background.");
        }

        _handleBackgroundLaunch();
    }

    /**
     * Implemented in the native libraries loaded by loadApplication; calling these before those
     * libraries are loaded fails with UnsatisfiedLinkError.
     */
    private static native void _handleIntent(Intent intent, boolean activated);
    private static native void _handleBackgroundLaunch();

    public static native void nativeHandleOnVrPanelInit(Service service, int panelId, Surface surface, String[] extraArgs);

    /**
     * A method to initialize the application. Strategically not called loadApplication, because
     * that could indicate that we are trying to start it.
     *
     * @param context The context of the app.
     * @param loader The class loader of the application.
     * @param launchIntent The launch intent if available; May be null.
     */
    public static synchronized void init(Context context, ClassLoader loader, Intent launchIntent)
    {
        // Makes init idempotent. The flag is set before any work, so a second call returns at once
        // even if an earlier one threw partway, and the static fields keep whatever the first call
        // managed to set.
        if (sInitialized)
        {
            return;
        }

        sInitialized = true;

        sLaunchIntent = launchIntent;
        // Only the application context is stored and used for later lookups, so an Activity passed
        // as context is never retained.
        sAppContext = context.getApplicationContext();
        sPackageManager = sAppContext.getPackageManager();
        sAppPackageName = sAppContext.getPackageName();
        // Bound to the main looper whatever the calling thread is, which lets runOnMainThread
        // compare loopers.
        sMainThreadHandler = new Handler(Looper.getMainLooper());

        // Instantiate the runtime class loader and look up its methods and values by reflection.
        try {

            // The runtime class loader class is loaded through the caller's loader and is then
            // used only through reflection. Any failure in this block is logged, not thrown, and
            // leaves sClassLoader, sClassLoaderForNameMethod, sRuntimePackageName, sRuntimeContext
            // or sDexClassLoader null, and the later steps of init depend on those.
            Class<?> classLoaderClass = Class.forName(OM_CLASS_LOADER, true, loader);

            Constructor<?> classLoaderConstructor = classLoaderClass.getConstructor(Context.class);

            sClassLoader = classLoaderConstructor.newInstance(sAppContext);

            sClassLoaderForNameMethod = classLoaderClass.getMethod("forName", String.class);

            Method runtimePackageNameMethod = classLoaderClass.getMethod("getRuntimePackageName");
            sRuntimePackageName = (String) runtimePackageNameMethod.invoke(sClassLoader);

            Method runtimeContextMethod = classLoaderClass.getMethod("getOMContext");
            sRuntimeContext = (Context) runtimeContextMethod.invoke(sClassLoader);

            // getField finds only public fields, and get(null) reads it as a static field.
            Field dexClassLoaderField = classLoaderClass.getField("sClassLoader");
            sDexClassLoader = (ClassLoader) dexClassLoaderField.get(null);

        } catch (Exception e) {
            Log.e(TAG, "Could not get required class loader methods / values", e);
        }

        try {
            // Opened once and kept open for the life of the process, so getBundleEnvironmentVars
            // can pass its descriptor, start offset and length to native code. openFd works only
            // for assets stored uncompressed in the APK.
            sObjCSelectorFileDescriptor = sAppContext.getAssets().openFd("objc_selector_table");
        } catch(Exception e) {
            Log.e(TAG, "Couldn't open objc_selector_table: " + e);
            // sObjCSelectorFileDescriptor will still be null
        }

        // Bind to the security service running in the application process.
        Intent serviceConnectionIntent = new Intent();
        // The app's own SecService is tried first. bindService returning true only means the bind
        // was accepted; the interface arrives later in onServiceConnected on the main thread, so
        // the security service is not yet usable when init returns.
        serviceConnectionIntent.setComponent(new ComponentName(sAppPackageName, SEC_SERVICE_CLASS_NAME));
        if(!sAppContext.bindService(serviceConnectionIntent, sServiceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnectionIntent = new Intent();

            // Fall back to a service provided by the runtime.
            serviceConnectionIntent.setComponent(new ComponentName("com.jalsator.runtime", SEC_SERVICE_CLASS_NAME));
            Log.d(TAG, "falling back to runtime sec service");
            // If neither the app package nor the fixed com.jalsator.runtime package can be bound,
            // init throws here. By then the reflected class loader state is set, but no native
            // library has been loaded, and sInitialized already blocks a retry.
            if(!sAppContext.bindService(serviceConnectionIntent, sServiceConnection, Context.BIND_AUTO_CREATE)) {
                throw new IllegalStateException("failed to bind to jalsator security service");
            }
        }

        // Runs only when OMActivityLifecycleHandler already tracks an activity.
        if (OMApplication.getApplicationActivity() != null) {
            OMProcessServiceHelper.cleanupStaleService();
        }

        // Must follow the reflection block, because the bootstrap library directory is looked up
        // from sRuntimePackageName, which is set there.
        loadBootstrapLibraries();

        // Purge all the libraries that are installed but not anymore necessary to the current app version.

        findAndDeleteLibrariesRemovedInCurrentAppVersion();
    }

    /**
     * A method that can be used from within the Swift code to ensure that the application is loaded.
     *
     * @param context The context of the app.
     * @param loader The class loader of the application.
     * @param launchIntent The launch intent if available; May be null.
     */
    public static synchronized void loadApplication(
        Context context, ClassLoader loader, Intent launchIntent) {
        // Delegates with ENABLE_RUNTIME, so the whole library list is loaded.
        loadApplication(context, loader, launchIntent, ApplicationLoadingOption.ENABLE_RUNTIME);
    }

    /**
     * A method that can be used from within the Swift code to ensure that the application is loaded.
     *
     * @param context The context of the app.
     * @param loader The class loader of the application.
     * @param launchIntent The launch intent if available; May be null.
     * @param applicationLoadingOption Whether to enable the runtime for the application.
     */
    public static synchronized void loadApplication(
            Context context, ClassLoader loader, Intent launchIntent,
            ApplicationLoadingOption applicationLoadingOption)
    {
        // Separate from sInitialized: a process may call init alone and later call
        // loadApplication, which still loads the libraries once. sLoaded is set first, so a failed
        // load is not retried.
        if (sLoaded)
        {
            return;
        }

        sLoaded = true;

        // init is synchronized on the same class lock, and Java monitors are reentrant, so this
        // nested call is allowed; init's own guard makes it a no-op if it already ran.
        init(context, loader, launchIntent);

        // Any value other than ENABLE_RUNTIME, including null, takes the minimum-library path.
        if (applicationLoadingOption == ApplicationLoadingOption.ENABLE_RUNTIME) {
            loadRuntimeLibraryWithDependencies(sAppContext, null);
        } else {
            loadRuntimeLibraryWithDependencies(sAppContext, MINIMUM_LIBRARY_WITHOUT_RUNTIME);
        }

    }

    /**
     * @return True if the application has been initialized.
     */
    public static boolean isApplicationLoaded()
    {
        return sLoaded;
    }

    /**
     * Get the the app version
     *
     * @return the [versionCode][android.R.attr#versionCode] value from the manifest.
     */
    private static int getApkVersion()
    {
      // -1 when the package lookup fails; that value then ends up in the obb file name built by
      // getExpansionAPKFilePath.
      int versionCode = -1;

      try
      {
        versionCode = sAppContext.getPackageManager().getPackageInfo(
                sAppContext.getPackageName(), 0).versionCode;
      }
      catch (PackageManager.NameNotFoundException nnfe)
      {
      }

      return versionCode;
    }

    /** Does the application use expansion files? */
    public static boolean usesExpansionFiles()
    {
        // Boolean rather than boolean, so null means not looked up yet. Only a successful lookup
        // is cached; a failure is thrown and retried on the next call.
        if (sUsesExpansionFiles != null)
        {
            return sUsesExpansionFiles;
        }

        try
        {
            Bundle metaData = getMetaData();
            if (metaData == null)
            {
                throw new RuntimeException(
                    "Could not retrieve the metadata for the application.");
            }

            // A missing key reads as false.
            sUsesExpansionFiles = metaData.getBoolean(EXPANSION_FILES_KEY);

            return sUsesExpansionFiles;
        }
        catch (Exception e)
        {
            throw new RuntimeException(
                "Unable to determine if the application uses expansion files.",
                e);
        }
    }

    /**
     * Call the 'expansionFilesFailedValidation()' in the application Activity
     * to handle when the file is missing or does not match its checksum.
     * It invokes this method through reflection.
     */
    public static void mainBundleFailedValidation() {
        try {
            // getMethod sees only public methods, including inherited ones, of the tracked
            // activity's runtime class. If no activity is tracked or the method is absent, the
            // failure is rethrown as a RuntimeException that carries only the original exception's
            // text, not its stack trace.
            Method expansionFilesFailedValidationMethod =
            OMActivityLifecycleHandler.getActivity().
            getClass().
            getMethod("expansionFilesFailedValidation");

            expansionFilesFailedValidationMethod.
            invoke(OMActivityLifecycleHandler.getActivity());
        } catch (Exception e) {
            throw new RuntimeException(
                "Failed to lookup and invoke expansionFilesFailedValidation: " + e);
        }
    }

    /**
     * Get the hash of the main obb.
     *
     * @return The hash of the main obb.
     */
    public static String getMainObbHash()
    {
        String hash = null;

        BufferedReader reader = null;

        try
        {
            // Open an input stream using the Assets API.
            reader = new BufferedReader(
                    new InputStreamReader(sAppContext.getAssets().open(MAIN_OBB_HASH_ASSET_NAME)));

            // Only the first line is used as the hash. An empty or missing first line is treated
            // like a read failure, and every failure ends in the RuntimeException below after the
            // reader is closed.
            hash = reader.readLine();

            if ((hash != null) && (hash.length() > 0))
            {
                return hash;
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Failed to read " + MAIN_OBB_HASH_ASSET_NAME + " from assets: " + e);
        }
        finally {

            if (reader != null)
            {
                // A close failure is only logged, so it never hides the hash already read or the
                // exception that follows.
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Failed to close the BufferedReader: " + e);
                }
            }
        }

        throw new RuntimeException("Failed to read expansion file hash from the apk's assets.");
    }

    /**
     * Get the path to the main obb.
     *
     * @return the path to the main obb, or null if it is not available.
     */
    public static String getMainObbPath()
    {
        // The expected file name includes the installed versionCode, so an obb present only for
        // another version is reported as missing.
        String obbPath = getExpansionAPKFilePath(true, getApkVersion());

        File file = new File(obbPath);

        if (!file.exists()) {
            Log.w(TAG, "The main obb file does not exist at path: " + obbPath);
            obbPath = null;
        }
        else if (!file.canRead())
        {
            Log.w(TAG, "The main obb file is not readable at path: " + obbPath);
            obbPath = null;
        }
        else
        {
            Log.d(TAG, "Main obb path is: " + obbPath);
        }

        return obbPath;
    }

    // Helper method for creating path name to expansion file(s)
    // Passing true as first argument selects the main file, false the patch file.
    private static String getExpansionAPKFilePath(
            boolean isMainFile, int versionCode)
    {
        // Example: versionCode 12 and package pkg give <external
        // storage>/Android/obb/pkg/main.12.pkg.obb, or patch.12.pkg.obb when isMainFile is false.
        File sdCard = Environment.getExternalStorageDirectory();
        String sdCardPath = sdCard.toString();
        String prefix = isMainFile ? "main." : "patch.";

        String obbDirPath = sdCardPath + EXPANSION_PATH
                + sAppContext.getPackageName();

        String fileName = prefix
                + versionCode
                + "."
                + sAppContext.getPackageName()
                + ".obb";

        return obbDirPath + File.separator + fileName;
    }

    private static boolean testNativeLibraryDir(String nativeLibraryDir) {
        // Checks only that the app library file exists here, not that it can be read;
        // getApplicationLibraryName throws if the app has no metadata.
        File applicationLibraryFile = new File(nativeLibraryDir, getApplicationLibraryName());
        return applicationLibraryFile.exists();
    }

    /**
     * Figures out which directory to find libs in - either the nativeLibraryDir or the
     * decompressed location in the data directory.
     */
    private static String getApplicationLibraryDirectory() {
        // Compressed apps always get dataDir/runtime_libs, the folder decompression writes to,
        // even before it exists. Uncompressed apps get nativeLibraryDir only when the app library
        // is actually there, and null otherwise, which getSwiftRuntimeLibraries treats as no
        // folder.
        try {
            ApplicationInfo ai = sPackageManager.getApplicationInfo(sAppPackageName, PackageManager.GET_META_DATA);
            String nativeLibraryDir;
            if (OMApplication.isAppLibraryCompressed()) {
                nativeLibraryDir = ai.dataDir + "/" + APP_DATA_DIR_RUNTIME_LIBS_DIR;
            } else {
                nativeLibraryDir = ai.nativeLibraryDir;
                if (!testNativeLibraryDir(nativeLibraryDir)) {
                    // The application library is not in 'nativeLibraryDir'.
                    nativeLibraryDir = null;
                }
            }

            return nativeLibraryDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to find package: " + sAppPackageName);
            return null;
        }
    }

    private static String getBootstrapLibraryPathForPackage(String packageName) {
        try {
            // Always the package's nativeLibraryDir, whatever the compression setting; the
            // bootstrap libraries are loaded from here.
            ApplicationInfo ai = sPackageManager.getApplicationInfo(packageName, 0);
            return ai.nativeLibraryDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to find package: " + packageName);
            return null;
        }
    }

    public static String getLibraryPathForPackage(String packageName) {
        // Only the app package goes through the compression-aware lookup. When the runtime and app
        // share a package, the runtime path follows it too.
        if (packageName.equals(sAppPackageName)) {
            return getApplicationLibraryDirectory();
        }

        return getBootstrapLibraryPathForPackage(packageName);
    }

    public static String[] getBundleEnvironmentVars() {
        Vector<String> env = new Vector<String>();

        if (sObjCSelectorFileDescriptor != null) {
            AssetFileDescriptor fd = sObjCSelectorFileDescriptor;
            // Example: with descriptor 42, start offset 1024 and length 4096, the entry is
            // JALSATOR_SELECTOR_HASH=42/1024/4096. The offset and length are needed because the
            // table sits inside the APK file behind that descriptor.
            String fdString = "JALSATOR_SELECTOR_HASH=" + fd.getParcelFileDescriptor().getFd() + "/" + fd.getStartOffset() + "/" + fd.getLength();
            env.add(fdString);

            // Added only together with the selector table entry.
            String cacheDirString = "JALSATOR_SELECTOR_CACHE_DIR=" + sAppContext.getCacheDir();
            env.add(cacheDirString);
        }

        // Any app can launch the activity with extras, so variables from them are a debug build's
        // tool only.
        if (sLaunchIntent != null
                && (sAppContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Bundle bundle = sLaunchIntent.getExtras();
            if (bundle != null) {
                Set<String> keys = bundle.keySet();

                for (String key : keys) {
                    // Each extra whose key starts with env adds its whole value as one entry, so
                    // an extra env1 with value FOO=1 adds FOO=1; the key itself never appears in
                    // the entry.
                    if (key.startsWith("env")) {
                        String variable = bundle.getString(key);
                        // getString gives null for a value that is not a string.
                        if (variable != null) {
                            env.add(variable);
                        }
                    }
                }
            }
        }

        // An empty array when there is no selector table and no matching debug extras.
        return env.toArray(new String[env.size()]);
    }

    /**
     * @return The name of the application library, as listed in the metadata.
     */
    private static String getApplicationLibraryName()
    {
        if (sApplicationLibraryName != null)
        {
            return sApplicationLibraryName;
        }

        try
        {
            Bundle metaData = getMetaData();

            if (metaData == null)
            {
                throw new RuntimeException("Missing metadata.");
            }

            // A missing key yields null, which is not cached, so the metadata is read again on the
            // next call; any exception, including missing metadata, is wrapped.
            sApplicationLibraryName = metaData.getString(META_DATA_LIBRARY_KEY);
            return sApplicationLibraryName;
        }
        catch (Exception e)
        {
            throw new RuntimeException(
                    "Unable to determine application library.",
                    e);
        }
    }

    /**
     * @return The path to the application data directory root of the runtime libraries.
     */
    public static String getApplicationDataDirRuntimeLibraryPath()
    {
        // Built from the runtime context's dataDir, not the app's, and ends with a slash, unlike
        // getApplicationLibraryDirectory.
        return sRuntimeContext.getApplicationInfo().dataDir + "/" + APP_DATA_DIR_RUNTIME_LIBS_DIR + "/";
    }

    /**
     * @return The path to the application libraries.
     */
    public static String getApplicationLibraryPath()
    {
        // The metadata value is used as a file name as it stands, with no lib prefix added:
        // directory dir and name app.so give dir/app.so.
        return getApplicationLibraryDirectory() + "/" + getApplicationLibraryName();
    }

    /**
     * Try and load the class with the specified name using the application class loader.
     * @param className The name of the class to try and laod.
     * @return The class if found; or <code>null</code> otherwise.
     */
    static public Class forName(String className) {
        Class clazz = null;

        try {
            // Goes through the runtime class loader's own forName by reflection. Any failure,
            // including a class that is not found or init not having run, yields null without
            // logging.
            clazz = (Class) sClassLoaderForNameMethod.invoke(
                OMApplication.sClassLoader, className);
        } catch (Exception e) {
        }

        return clazz;
    }

    /**
     * Try and load the class named <code>className</code> with the class loader that loaded the
     * application class loader.
     * @return The class, if it exists; <code>null</code> otherwise.
     */
    static public Class getApplicationClass(String className)
    {
        try
        {
            // Uses the loader that loaded OMClassLoader, not the OMClassLoader instance itself,
            // and initializes the class. Only ClassNotFoundException is caught and logged.
            return Class.forName(className, true, sClassLoader.getClass().getClassLoader());
        }
        catch(ClassNotFoundException e)
        {
            Log.e(TAG, className + " not found. Was the app compiled against an old SDK?");
        }

        return null;
    }

    public static ApplicationInfo getApplicationInfo() {
        try {
            // Requested with GET_META_DATA so metaData is filled in; null when the package can't
            // be found.
            return sPackageManager.getApplicationInfo(sAppPackageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return null;
    }

    /** @return The package name of the application. */
    public static String getApplicationPackageName() {
        return sAppPackageName;
    }

    /** @return The package name of the runtime. */
    public static String getRuntimePackageName() {
        return sRuntimePackageName;
    }

    /** @return the builds application context */
    public static Context getApplicationContext() {
        return sAppContext;
    }

    /** @return the runtime context */
    public static Context getRuntimeContext() {
        return sRuntimeContext;
    }

    /** @return <code>Activity</code> if found, <code>null</code> otherwise */
    public static Activity getApplicationActivity() {
        // Reflects whatever activity the lifecycle handler holds at the moment, possibly none.
        return OMActivityLifecycleHandler.getActivity();
    }

    /**
     * @return The initial intent used to launch the application if it exists;
     *         may still have been used to start the app though.
     */
    public static Intent getLaunchIntent() {
        return sLaunchIntent;
    }

    /**
     * This is a ClassLoader that is able to directly load the runtime dll.
     *
     * @return a ClassLoader that can load the runtime dll.
     */
    public static ClassLoader getRuntimeClassLoader() {
        return sDexClassLoader;
    }

    /**
     * A property that contains a Handler that can be used to execute code on the main thread.
     * TODO: This should be replaced with the runtime's main queue.
     */
    public static Handler getMainThreadHandler() {
        return sMainThreadHandler;
    }

    /**
     * Runs <code>action</code> on the main thread.
     * If this is run on the main thread, <code>action</code> will execute immediately;
     * otherwise it is posted to the main thread handler.
     *
     * TODO: This should be replaced with the runtime's main queue.
     *
     * @param action The action to execute.
     */
    public static void runOnMainThread(Runnable action) {
        // Requires init to have run. Running inline on the main thread keeps the action
        // synchronous there, while posts from other threads run later in queue order.
        if (sMainThreadHandler.getLooper() == Looper.myLooper()) {
            action.run();
        } else {
            sMainThreadHandler.post(action);
        }
    }

    private static void loadBootstrapLibraries() {
        if (!sBootstrapLibraryLoaded) {
            // Guarded so the three System.load calls happen once per process. The flag is set only
            // after all of them succeed, so a throw leaves it false and a later call tries again.
            String bootstrapLibPath = getBootstrapLibraryPathForPackage(sRuntimePackageName);
            File bootstrapLibDir = new File(bootstrapLibPath);
            // Load the faulty library first if it is present.
            final File faultyFile = new File(bootstrapLibDir, System.mapLibraryName("FaultyLib"));
            // System.mapLibraryName gives libFaultyLib.so on Android. Its presence alone sets
            // sUseFaultyLib, which is then passed to faultyLoad for every later library.
            if (!faultyFile.exists()) {
                sUseFaultyLib = false;
            } else {
                System.load(faultyFile.getPath());
                sUseFaultyLib = true;
            }

            // Load libunwind before the bootstrap library.
            System.load(bootstrapLibPath + "/" + System.mapLibraryName("unwind_jalsator"));

            System.load(bootstrapLibPath + "/" + System.mapLibraryName("bootstrap"));
            sBootstrapLibraryLoaded = true;
        }
    }

    /**
     * Always true for uncompressed apps, because getFileNamesForDecompression returns an empty
     * array for them.
     */
    public static boolean isAppLibraryDecompressionComplete() {
        String[] fileNames = getFileNamesForDecompression();
        // If the list of files to be decompressed is empty, the decompression is done.
        return fileNames.length == 0;
    }

    public static boolean isAppLibraryCompressed() {
        // Computed once. Null metadata or any exception caches false, so after a lookup error the
        // app is treated as uncompressed for the rest of the process.
        if (sIsAppLibraryCompressed == null) {
            try {
                final Bundle metaData = getMetaData();
                sIsAppLibraryCompressed = (metaData != null) && metaData.getBoolean(BROTLI_COMPRESSION_KEY, false);

            } catch (Exception e) {
                sIsAppLibraryCompressed = false;
                Log.e(TAG, "Error while obtaining the package metadata: " + e);
            }
        }

        return sIsAppLibraryCompressed;
    }

    /**
     * All three take the decompression target directory and the checksum asset name, plus the
     * AssetManager through which the native side reads the APK's assets.
     */
    @SuppressWarnings("JniMissingFunction")
    private static native void findAndDeleteLibrariesRemovedInCurrentAppVersion(String targetPath, String checksumFileName, AssetManager assetManager);

    @SuppressWarnings("JniMissingFunction")
    private static native String[] listFileNamesForDecompression(String targetPath, String checksumFileName, AssetManager assetManager);
    
    @SuppressWarnings("JniMissingFunction")
    private static native int decompressLibraries(String targetPath, String compressedLibsPath, String checksumFileName, String[] fileNames, AssetManager assetManager);
    
    /**
     * Skipped for uncompressed apps, because getApplicationLibraryDirectory would then point at
     * nativeLibraryDir rather than the decompressed folder.
     */
    private static void findAndDeleteLibrariesRemovedInCurrentAppVersion() {
        assert sAppContext != null : "app context was not set";
        
        // Only run when the application libraries are compressed.
        if (!isAppLibraryCompressed())
            return;
        findAndDeleteLibrariesRemovedInCurrentAppVersion(
                getApplicationLibraryDirectory(),
                COMPRESSED_LIBS_CHECKSUM_FILE,
                sAppContext.getAssets());
    }
    
    public static String[] getFileNamesForDecompression() {
        String[] fileNames;
        
        if (!isAppLibraryCompressed()) {
            fileNames = new String[0];
        } else {
            assert sAppContext != null;
            fileNames = listFileNamesForDecompression(
                    getApplicationLibraryDirectory(),
                    COMPRESSED_LIBS_CHECKSUM_FILE,
                    sAppContext.getAssets());
            
            // A null result from native code becomes an empty array, so callers can always read
            // length.
            if (fileNames == null) {
                fileNames = new String[0];
            }
        }
        
        return fileNames;
    }
    
    public static int decompressFiles(String[] fileNames) {
        // Expects a non-empty list, normally the output of getFileNamesForDecompression; the
        // assert fires only when assertions are enabled.
        assert fileNames.length > 0;
        String libraryRoot = getApplicationLibraryDirectory();
        
        // The attempt timestamp is written before the native call starts, so it is on record even
        // if decompression never returns.
        OMBrotliDecompressionHelper.writeCurrentDecompressionAttemptTimestampToFile();

        long start = System.currentTimeMillis();

        // Files come from the compressed_libs asset folder and are written under libraryRoot; the
        // native result code is returned unchanged.
        int decompressionResultCode = decompressLibraries(
                libraryRoot,
                ASSETS_COMPRESSED_LIBS_DIR,
                COMPRESSED_LIBS_CHECKSUM_FILE,
                fileNames, sAppContext.getAssets());

        long decompressionTime = System.currentTimeMillis() - start;
        Log.i(TAG, "Total time spent to decompress libraries: " + decompressionTime + "ms");

        return decompressionResultCode;
    }

    /**
     * A method that will load the runtime libraries and their dependencies, stopping after
     * the specified library.
     *
     * @param lastLibrary The last library to load.
     */
    private static void loadRuntimeLibraryWithDependencies(Context context, String lastLibrary) {
        final long start = System.currentTimeMillis();

        // For the runtime package this is nativeLibraryDir, unless the runtime and app share a
        // package; then it is the compression-aware app directory.
        String runtimePath = getLibraryPathForPackage(sRuntimePackageName);

        String runtimePackageFile = getPackageFilePath(sRuntimePackageName);

        String[] libraries = getRuntimeLibraries();

        // The extra libraries - the libraries listed in meta-data
        // literals in the application Android manifest.
        String[] extraLibraries = getExtraLibraries();
        String appPackageFile = getPackageFilePath(sAppPackageName);
        // appLibraryPath and applicationLibraryDirectory resolve to the same directory, since
        // getLibraryPathForPackage sends the app package to getApplicationLibraryDirectory.
        String appLibraryPath = getLibraryPathForPackage(sAppPackageName);

        String applicationLibraryDirectory = getApplicationLibraryDirectory();
        String bootstrapLibraryPath = getBootstrapLibraryPathForPackage(sRuntimePackageName);


        if (libraries != null) {
            // These three always sit in the runtime package's nativeLibraryDir, where
            // loadBootstrapLibraries loads them from, so they are routed to bootstrapLibraryPath
            // even when runtimePath points elsewhere.
            Set<String> bootstrapLibraryPathLibs = new HashSet<String>();
            bootstrapLibraryPathLibs.add("unwind_jalsator");
            bootstrapLibraryPathLibs.add("bootstrap");
            bootstrapLibraryPathLibs.add("FaultyLib");

            // Libraries load strictly in this order: the runtime array order first, then the Swift
            // libraries in link order, then the extras in manifest order. The check after each
            // load makes the stop name the last library loaded.
            for (String library : libraries) {
                if (bootstrapLibraryPathLibs.contains(library)) {
                    loadLibrary(bootstrapLibraryPath, runtimePackageFile, library, start);
                } else {
                    loadLibrary(runtimePath, runtimePackageFile, library, start);
                }

                // With a null lastLibrary this never matches. With System_jalsator, loading ends
                // right after that library and the Swift and extra libraries are skipped.
                if (library.equals(lastLibrary)) {
                    return;
                }
            }

            // Swift libraries.
            String[] swiftLibraries = getSwiftRuntimeLibraries(applicationLibraryDirectory);
            for (String library : swiftLibraries) {
                // Swift libraries are read from the app library directory but passed with the
                // runtime package file.
                loadLibrary(applicationLibraryDirectory, runtimePackageFile, library, start);

                if (library.equals(lastLibrary)) {
                    return;
                }
            }

            // Load the extra libraries - the libraries listed in meta-data
            // literals in the application Android manifest.
            for (String library : extraLibraries) {
                // Extras use the app's own APK path as package file.
                loadLibrary(appLibraryPath, appPackageFile, library, start);

                if (library.equals(lastLibrary)) {
                    break;
                }
            }
        } else {
            // A null array happens only when the runtime package can't be found, and then nothing
            // beyond the bootstrap libraries is loaded.
            Log.e(TAG, "Unable to get the 'libraries' resource.");
        }
    }

    private static void loadLibrary(
        String libraryPath, String packageFile,
        String library, long start) {
        // Load the library through the native loader.
        faultyLoad(libraryPath, packageFile, System.mapLibraryName(library), sUseFaultyLib);
    }

    /**
     * Reads the 'libraries' array resource of the runtime package.
     *
     * @return an array of the runtime libraries, or <code>null</code> if the runtime package
     *         can't be found.
     */
    private static String[] getRuntimeLibraries() {
        String[] libraryArray;

        try {
            Resources resources = sPackageManager.getResourcesForApplication(sRuntimePackageName);
            // Looks up an array resource named libraries in the runtime package's own resources,
            // so that package defines the load order.
            int arrayResource = resources.getIdentifier("libraries", "array", sRuntimePackageName);

            libraryArray = resources.getStringArray(arrayResource);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to find package: " + sRuntimePackageName);
            libraryArray = null;
        }

        return libraryArray;
    }

    /**
     * Returns a <code>Array[String]</code> containing the extra libraries specified by the
     * <code>META_DATA_EXTRA_LIBRARIES_KEY</code> literal in the Android application manifest
     * for this app. The libraries are separated by <code>';'</code>.
     *
     * If the <code>META_DATA_EXTRA_LIBRARIES_KEY</code> key is not set, the function returns
     * an empty <code>Array[String]</code>.
     *
     * @return <code>Array[String]</code> - array of extra libraries to be loaded.
     */
    private static String[] getExtraLibraries() {
        String[] libraryArray;

        try {
            String extraLibraries = getMetaData().getString(META_DATA_EXTRA_LIBRARIES_KEY);
            // Example: a;b;c gives three names in that order. A null from getString means the key
            // is absent and yields an empty array.
            libraryArray = (extraLibraries != null) ? extraLibraries.split(";")
                                                    : new String[0];
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to find package.", e);
            libraryArray = new String[0];
        }

        return libraryArray;
    }

    /**
     * Returns the list of the swift libraries present in the libraries folder.
     * Note that the folder contains also other os meta libraries, i.e. the runtime
     * libraries we need to load.
     *
     * @param path <code>String</code> : The path of the library folder.
     * @return an <code>Array[String]</code> containing the names of libraries to be loaded.
     */
    private static String[] getSwiftRuntimeLibraries(String path) {
        // Only regular files whose names start with libswift are taken, whatever their extension.
        ArrayList<String> swiftLibraries = new ArrayList<>();

        // No folder (the application library is not in the native library dir) or a missing one
        // holds no Swift libraries.
        File[] files = (path != null) ? new File(path).listFiles() : null;
        if (files == null) {
            return new String[0];
        }
        for (File file : files) {
            if (file.isFile()) {
                String filename = file.getName();

                // Check if the library is a swift runtime library. If yes, add it to the list.
                if (filename.startsWith("libswift")) {
                    // Example: libswiftCore.so becomes swiftCore, by dropping the three-character
                    // lib prefix and everything from the last dot on.
                    String libname = filename.substring("lib".length(), filename.lastIndexOf('.'));
                    swiftLibraries.add(libname);
                }
            }
        }

        // Sort the runtime libraries by their position in the link order.
          Collections.sort(swiftLibraries, new Comparator<String>() {
            // Filled by an instance initializer; a name's position in this list is its load rank,
            // with swiftCore first.
            private ArrayList<String> linkOrder = new ArrayList<String>() {{
                // The order in which the libraries are loaded.
                add("swiftCore");
                add("swiftSwiftOnoneSupport");
                add("swiftDarwin");
                add("swiftObjectiveC");
                add("swiftDispatch");
                add("swiftCoreFoundation");
                add("swiftCoreGraphics");
                add("swiftFoundation");
                add("swiftOpenGLES");
                add("swiftCoreImage");
                add("swiftQuartzCore");
                add("swiftUIKit");
                add("swiftWebKit");
                add("swiftsimd");
                add("swiftCoreData");
                add("swiftCoreAudio");
                add("swiftCoreMedia");
                add("swiftAVFoundation");
                add("swiftAssetsLibrary");
                add("swiftContacts");
                add("swiftCoreBluetooth");
                add("swiftCoreLocation");
                add("swiftMapKit");
                add("swiftEventKit");
                add("swiftIntents");
                add("swiftGameController");
                add("swiftCoreML");
                add("swiftLocalAuthentication");
                add("swiftMultipeerConnectivity");
                add("swiftCloudKit");
                add("swiftPassKit");
                add("swiftWatchConnectivity");
                add("swiftWatchKit");
                add("swiftGLKit");
                add("swiftPhotos");
                add("swiftSpriteKit");
                add("swiftCallKit");
                add("swiftSceneKit");
                add("swiftSwiftExperimental");
                add("swiftMediaPlayer");
            }};

            @Override
            public int compare(String entry1, String entry2) {
                // indexOf gives -1 for names not in the list, so such libraries sort before all
                // listed ones, and because Collections.sort is stable they keep their directory
                // listing order among themselves. Example: swiftFoundation (7) against swiftCore
                // (0) puts swiftCore first.
                Integer index1 = linkOrder.indexOf(entry1);
                Integer index2 = linkOrder.indexOf(entry2);
                return index1.compareTo(index2);
            }
          });

        return swiftLibraries.toArray(new String[swiftLibraries.size()]);
    }

    private static String getPackageFilePath(String packageName) {
        String packageFilePath = null;

        try {
            ApplicationInfo ai = sPackageManager.getApplicationInfo(packageName, 0);
            // sourceDir is the installed base APK path, which is passed to the native loader as
            // the package file; it is null if the package is not installed.
            packageFilePath = ai.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            // No-op;
        }

        return packageFilePath;
    }

    /**
     * @return the <code>Bundle</code> containing the metadata for the application. May be <code>null</code>.
     * @throws PackageManager.NameNotFoundException if the activity can't be found.
     */
    private static Bundle getMetaData() throws PackageManager.NameNotFoundException {
        Bundle metaData;

        // App-level metadata wins, and the OMActivity metadata is read only when there is no app
        // info or it carries no metadata. getActivityInfo throws NameNotFoundException if that
        // activity is not declared, and each caller wraps or catches it.
        ApplicationInfo applicationInfo = getApplicationInfo();
        if (applicationInfo != null && applicationInfo.metaData != null) {
            metaData = applicationInfo.metaData;
        } else {
            // Fall back to the metadata of the OMActivity.
            ActivityInfo activityInfo = sPackageManager.getActivityInfo(
                    new ComponentName(sAppPackageName, "com.jalsator.runtime.OMActivity"),
                    PackageManager.GET_META_DATA);
            metaData = ((activityInfo == null) || (activityInfo.metaData == null))
                ? null : activityInfo.metaData;
        }

        return metaData;
    }

    // Native methods.
    public static native void nativeHandleOnCreate(Activity activity, Intent intent, Bundle savedInstanceState);

    // Loader
    @SuppressWarnings("JniMissingFunction")
    private static native void faultyLoad(String path, String packageFile, String osmLib, boolean useFaultyLib);

}
