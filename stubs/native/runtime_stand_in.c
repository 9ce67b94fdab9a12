/*
 * Stand-in for the native runtime: the .so libraries behind every `native` method under
 * src/main/java. The real runtime is the host program that loads this Java code through JNI; it
 * is not rebuilt here. pom.xml compiles this one file four times into target/native:
 * libbootstrap.so with every native method, and with -DEMPTY_LIBRARY the empty
 * libunwind_jalsator.so, libSystem_jalsator.so and the app library named in the manifest's
 * meta-data (libapp.so).
 *
 * Each native logs one line "Class.method(arguments)" through android.util.Log under the tag
 * "jalsator" (strings, numbers and object arrays by value, other objects by their class's simple
 * name) and returns zero, false or null. Where the Java side waits for the runtime's answer:
 * - OMProcessServiceHandler.nativeStart reports OMProcessServiceHandler.setCreationResult(true).
 * - OMApplication.listFileNamesForDecompression returns the files of the assets folder
 *   compressed_libs (less the checksum file) that are not yet in the target folder.
 * - OMApplication.decompressLibraries copies each named file, as it is, from the assets folder into
 *   the target folder and returns 0 (2 when a file cannot be copied). It decodes nothing.
 * - OMNativeInvocationHandler.nativeKnownInvoke and nativeUnknownInvoke return the default of the
 *   proxied method's return type: a primitive's zero or false, boxed; null for void and objects.
 *   nativeKnownInvoke finds the method that the handler registered under the id.
 */
#ifndef EMPTY_LIBRARY
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

typedef struct { JNIEnv *env; char buf[4096]; size_t len; int n; } call_t;

static void put(call_t *c, const char *s)
{
    size_t l = strlen(s);
    if (c->len + l >= sizeof c->buf) l = sizeof c->buf - 1 - c->len;
    memcpy(c->buf + c->len, s, l);
    c->len += l;
    c->buf[c->len] = 0;
}

static void begin(call_t *c, JNIEnv *env, const char *name)
{
    c->env = env; c->len = 0; c->n = 0; c->buf[0] = 0;
    put(c, name);
    put(c, "(");
}

static void sep(call_t *c) { if (c->n++) put(c, ", "); }

static void arg_long(call_t *c, long long v) { char b[32]; snprintf(b, sizeof b, "%lld", v); sep(c); put(c, b); }
static void arg_double(call_t *c, double v) { char b[64]; snprintf(b, sizeof b, "%g", v); sep(c); put(c, b); }
static void arg_bool(call_t *c, jboolean v) { sep(c); put(c, v ? "true" : "false"); }

static jobject call_object(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass k = (*env)->GetObjectClass(env, o);
    jobject r = (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, k, name, sig));
    (*env)->DeleteLocalRef(env, k);
    return r;
}

static int is_a(JNIEnv *env, jobject o, const char *name)
{
    jclass k = (*env)->FindClass(env, name);
    int r = k != NULL && (*env)->IsInstanceOf(env, o, k);
    (*env)->DeleteLocalRef(env, k);
    return r;
}

static void put_string(call_t *c, jstring s)
{
    JNIEnv *env = c->env;
    if (s == NULL) { put(c, "null"); return; }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    put(c, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void arg_obj(call_t *c, jobject o)
{
    JNIEnv *env = c->env;
    jobject text;
    sep(c);
    if (o == NULL) { put(c, "null"); return; }
    if (is_a(env, o, "java/lang/String")) {
        text = (*env)->NewLocalRef(env, o);
    } else if (is_a(env, o, "java/lang/Number") || is_a(env, o, "java/lang/Boolean")) {
        text = call_object(env, o, "toString", "()Ljava/lang/String;");
    } else if (is_a(env, o, "[Ljava/lang/Object;")) {
        jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
        text = (*env)->CallStaticObjectMethod(env, arrays,
            (*env)->GetStaticMethodID(env, arrays, "toString", "([Ljava/lang/Object;)Ljava/lang/String;"), o);
        (*env)->DeleteLocalRef(env, arrays);
    } else {
        jobject k = call_object(env, o, "getClass", "()Ljava/lang/Class;");
        text = call_object(env, k, "getSimpleName", "()Ljava/lang/String;");
        (*env)->DeleteLocalRef(env, k);
    }
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); text = NULL; }
    put_string(c, (jstring) text);
    (*env)->DeleteLocalRef(env, text);
}

static void end(call_t *c)
{
    JNIEnv *env = c->env;
    put(c, ")");
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "jalsator: %s\n", c->buf);
        return;
    }
    jstring tag = (*env)->NewStringUTF(env, "jalsator");
    jstring msg = (*env)->NewStringUTF(env, c->buf);
    (*env)->CallStaticIntMethod(env, log,
        (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"), tag, msg);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, log);
}

#define CALL(name, args) call_t c; begin(&c, env, name); args; end(&c)
#define L(v) arg_long(&c, (long long) (v))
#define D(v) arg_double(&c, (double) (v))
#define B(v) arg_bool(&c, (v))
#define O(v) arg_obj(&c, (jobject) (v))

static void set_creation_result(JNIEnv *env, jclass handler)
{
    (*env)->CallStaticVoidMethod(env, handler,
        (*env)->GetStaticMethodID(env, handler, "setCreationResult", "(Z)V"), JNI_TRUE);
}

static void join_path(char *out, size_t size, JNIEnv *env, jstring dir, const char *name)
{
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(out, size, "%s/%s", d, name);
    (*env)->ReleaseStringUTFChars(env, dir, d);
}

static jobjectArray list_assets(JNIEnv *env, jobject assets, jstring folder)
{
    jclass k = (*env)->GetObjectClass(env, assets);
    jobjectArray names = (jobjectArray) (*env)->CallObjectMethod(env, assets,
        (*env)->GetMethodID(env, k, "list", "(Ljava/lang/String;)[Ljava/lang/String;"), folder);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); names = NULL; }
    return names;
}

static jobjectArray list_file_names_for_decompression(JNIEnv *env, jstring target, jstring checksum, jobject assets)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jobjectArray names = list_assets(env, assets, (*env)->NewStringUTF(env, "compressed_libs"));
    jsize count = names == NULL ? 0 : (*env)->GetArrayLength(env, names);
    jobject missing[1024];
    jsize n = 0;
    const char *skip = checksum == NULL ? "" : (*env)->GetStringUTFChars(env, checksum, NULL);
    for (jsize i = 0; i < count && n < 1024; i++) {
        jstring name = (jstring) (*env)->GetObjectArrayElement(env, names, i);
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        char path[4096];
        struct stat st;
        join_path(path, sizeof path, env, target, chars);
        if (strcmp(chars, skip) != 0 && stat(path, &st) != 0) missing[n++] = name;
        (*env)->ReleaseStringUTFChars(env, name, chars);
    }
    if (checksum != NULL) (*env)->ReleaseStringUTFChars(env, checksum, skip);
    jobjectArray result = (*env)->NewObjectArray(env, n, string, NULL);
    for (jsize i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, result, i, missing[i]);
    return result;
}

static int copy_asset(JNIEnv *env, jobject assets, jstring folder, jstring name, jstring target)
{
    const char *f = (*env)->GetStringUTFChars(env, folder, NULL);
    const char *nm = (*env)->GetStringUTFChars(env, name, NULL);
    char asset[4096], path[4096];
    snprintf(asset, sizeof asset, "%s/%s", f, nm);
    join_path(path, sizeof path, env, target, nm);
    (*env)->ReleaseStringUTFChars(env, folder, f);
    (*env)->ReleaseStringUTFChars(env, name, nm);

    jclass k = (*env)->GetObjectClass(env, assets);
    jobject in = (*env)->CallObjectMethod(env, assets,
        (*env)->GetMethodID(env, k, "open", "(Ljava/lang/String;)Ljava/io/InputStream;"),
        (*env)->NewStringUTF(env, asset));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return -1; }
    FILE *out = fopen(path, "wb");
    if (out == NULL) return -1;
    jclass stream = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, stream, "read", "([B)I");
    jbyteArray buffer = (*env)->NewByteArray(env, 8192);
    jbyte bytes[8192];
    jint got;
    while ((got = (*env)->CallIntMethod(env, in, read, buffer)) > 0) {
        (*env)->GetByteArrayRegion(env, buffer, 0, got, bytes);
        fwrite(bytes, 1, (size_t) got, out);
    }
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, stream, "close", "()V"));
    fclose(out);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return -1; }
    return 0;
}

static jint decompress_libraries(JNIEnv *env, jstring target, jstring folder, jobjectArray names, jobject assets)
{
    const char *t = (*env)->GetStringUTFChars(env, target, NULL);
    char dir[4096];
    snprintf(dir, sizeof dir, "%s", t);
    (*env)->ReleaseStringUTFChars(env, target, t);
    for (char *p = dir + 1; *p; p++) {
        if (*p == '/') { *p = 0; mkdir(dir, 0700); *p = '/'; }
    }
    mkdir(dir, 0700);
    jsize count = names == NULL ? 0 : (*env)->GetArrayLength(env, names);
    for (jsize i = 0; i < count; i++) {
        jstring name = (jstring) (*env)->GetObjectArrayElement(env, names, i);
        if (copy_asset(env, assets, folder, name, target) != 0) return 2;
        (*env)->DeleteLocalRef(env, name);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMAccessibilityHandler_nativeOnAccessibilityStateChanged(JNIEnv *env, jobject cls, jlong a0, jboolean a1)
{ CALL("OMAccessibilityHandler.nativeOnAccessibilityStateChanged", L(a0); B(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMAccessibilityHandler_nativeOnTouchExplorationStateChanged(JNIEnv *env, jobject cls, jlong a0, jboolean a1)
{ CALL("OMAccessibilityHandler.nativeOnTouchExplorationStateChanged", L(a0); B(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMAccessibilityHandler_nativeOnCaptioningStateChanged(JNIEnv *env, jobject cls, jlong a0, jboolean a1)
{ CALL("OMAccessibilityHandler.nativeOnCaptioningStateChanged", L(a0); B(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMAccessibilityHandler_nativeOnColorInversionStateChanged(JNIEnv *env, jobject cls, jlong a0, jboolean a1)
{ CALL("OMAccessibilityHandler.nativeOnColorInversionStateChanged", L(a0); B(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMAccessibilityHandler_nativeOnGrayscaleColorsStateChanged(JNIEnv *env, jobject cls, jlong a0, jboolean a1)
{ CALL("OMAccessibilityHandler.nativeOnGrayscaleColorsStateChanged", L(a0); B(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMActivityLifecycleHandler_nativeOnConfigurationChanged(JNIEnv *env, jobject cls, jobject a0, jobject a1)
{ CALL("OMActivityLifecycleHandler.nativeOnConfigurationChanged", O(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMActivityLifecycleHandler_nativeOnDestroy(JNIEnv *env, jobject cls, jobject a0)
{ CALL("OMActivityLifecycleHandler.nativeOnDestroy", O(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMActivityLifecycleHandler_nativeOnDisplayChanged(JNIEnv *env, jobject cls, jint a0)
{ CALL("OMActivityLifecycleHandler.nativeOnDisplayChanged", L(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMActivityLifecycleHandler_nativeOnLayout(JNIEnv *env, jobject cls, jint a0, jint a1, jint a2, jint a3, jint a4, jint a5)
{ CALL("OMActivityLifecycleHandler.nativeOnLayout", L(a0); L(a1); L(a2); L(a3); L(a4); L(a5);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMActivityLifecycleHandler_nativeOnPause(JNIEnv *env, jobject cls, jobject a0)
{ CALL("OMActivityLifecycleHandler.nativeOnPause", O(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMActivityLifecycleHandler_nativeOnResume(JNIEnv *env, jobject cls, jobject a0)
{ CALL("OMActivityLifecycleHandler.nativeOnResume", O(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMActivityLifecycleHandler_nativeOnStart(JNIEnv *env, jobject cls, jobject a0)
{ CALL("OMActivityLifecycleHandler.nativeOnStart", O(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMActivityLifecycleHandler_nativeOnStop(JNIEnv *env, jobject cls, jobject a0)
{ CALL("OMActivityLifecycleHandler.nativeOnStop", O(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMActivityLifecycleHandler_nativeOnWindowFocusChanged(JNIEnv *env, jobject cls, jobject a0, jboolean a1)
{ CALL("OMActivityLifecycleHandler.nativeOnWindowFocusChanged", O(a0); B(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMActivityLifecycleHandler_nativeOnTrimMemory(JNIEnv *env, jobject cls, jint a0)
{ CALL("OMActivityLifecycleHandler.nativeOnTrimMemory", L(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMActivityLifecycleHandler_nativeOnActivityResult(JNIEnv *env, jobject cls, jint a0, jobject a1, jint a2)
{ CALL("OMActivityLifecycleHandler.nativeOnActivityResult", L(a0); O(a1); L(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMApplication__1handleIntent(JNIEnv *env, jobject cls, jobject a0, jboolean a1)
{ CALL("OMApplication._handleIntent", O(a0); B(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMApplication__1handleBackgroundLaunch(JNIEnv *env, jobject cls)
{ CALL("OMApplication._handleBackgroundLaunch", ); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMApplication_nativeHandleOnVrPanelInit(JNIEnv *env, jobject cls, jobject a0, jint a1, jobject a2, jobjectArray a3)
{ CALL("OMApplication.nativeHandleOnVrPanelInit", O(a0); L(a1); O(a2); O(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMApplication_findAndDeleteLibrariesRemovedInCurrentAppVersion(JNIEnv *env, jobject cls, jstring a0, jstring a1, jobject a2)
{ CALL("OMApplication.findAndDeleteLibrariesRemovedInCurrentAppVersion", O(a0); O(a1); O(a2);); }

JNIEXPORT jobjectArray JNICALL Java_com_jalsator_runtime_OMApplication_listFileNamesForDecompression(JNIEnv *env, jobject cls, jstring a0, jstring a1, jobject a2)
{ CALL("OMApplication.listFileNamesForDecompression", O(a0); O(a1); O(a2);); return list_file_names_for_decompression(env, a0, a1, a2); }

JNIEXPORT jint JNICALL Java_com_jalsator_runtime_OMApplication_decompressLibraries(JNIEnv *env, jobject cls, jstring a0, jstring a1, jstring a2, jobjectArray a3, jobject a4)
{ CALL("OMApplication.decompressLibraries", O(a0); O(a1); O(a2); O(a3); O(a4);); return decompress_libraries(env, a0, a1, a3, a4); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMApplication_nativeHandleOnCreate(JNIEnv *env, jobject cls, jobject a0, jobject a1, jobject a2)
{ CALL("OMApplication.nativeHandleOnCreate", O(a0); O(a1); O(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMApplication_faultyLoad(JNIEnv *env, jobject cls, jstring a0, jstring a1, jstring a2, jboolean a3)
{ CALL("OMApplication.faultyLoad", O(a0); O(a1); O(a2); B(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMBluetoothAudioManagerHelper_nativeOnWiredHeadsetStateChanged(JNIEnv *env, jobject cls, jlong a0, jint a1, jint a2)
{ CALL("OMBluetoothAudioManagerHelper.nativeOnWiredHeadsetStateChanged", L(a0); L(a1); L(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMBluetoothAudioManagerHelper_nativeOnHDMIStateChanged(JNIEnv *env, jobject cls, jlong a0, jint a1, jint a2)
{ CALL("OMBluetoothAudioManagerHelper.nativeOnHDMIStateChanged", L(a0); L(a1); L(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMBluetoothAudioManagerHelper_nativeOnConnectionStateChanged(JNIEnv *env, jobject cls, jlong a0, jint a1, jint a2)
{ CALL("OMBluetoothAudioManagerHelper.nativeOnConnectionStateChanged", L(a0); L(a1); L(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMBluetoothAudioManagerHelper_nativeOnAudioStateChanged(JNIEnv *env, jobject cls, jlong a0, jint a1, jint a2)
{ CALL("OMBluetoothAudioManagerHelper.nativeOnAudioStateChanged", L(a0); L(a1); L(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMBluetoothHelper_nativeOnGattConnectionStateChange(JNIEnv *env, jobject cls, jlong a0, jobject a1, jint a2, jint a3)
{ CALL("OMBluetoothHelper.nativeOnGattConnectionStateChange", L(a0); O(a1); L(a2); L(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMBluetoothHelper_nativeOnGattServicesDiscovered(JNIEnv *env, jobject cls, jlong a0, jobject a1, jint a2)
{ CALL("OMBluetoothHelper.nativeOnGattServicesDiscovered", L(a0); O(a1); L(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMBluetoothHelper_nativeOnLeScanCallback(JNIEnv *env, jobject cls, jlong a0, jobject a1, jint a2, jbyteArray a3)
{ CALL("OMBluetoothHelper.nativeOnLeScanCallback", L(a0); O(a1); L(a2); O(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMBluetoothHelper_nativeOnGattCharacteristicChanged(JNIEnv *env, jobject cls, jlong a0, jobject a1, jobject a2)
{ CALL("OMBluetoothHelper.nativeOnGattCharacteristicChanged", L(a0); O(a1); O(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMBluetoothHelper_nativeOnGattCharacteristicRead(JNIEnv *env, jobject cls, jlong a0, jobject a1, jobject a2, jint a3)
{ CALL("OMBluetoothHelper.nativeOnGattCharacteristicRead", L(a0); O(a1); O(a2); L(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMBluetoothHelper_nativeOnGattDescriptorWrite(JNIEnv *env, jobject cls, jlong a0, jobject a1, jobject a2, jint a3)
{ CALL("OMBluetoothHelper.nativeOnGattDescriptorWrite", L(a0); O(a1); O(a2); L(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCFCustomBroadcastReceiver_nativeOnReceive(JNIEnv *env, jobject cls, jlong a0, jobject a1, jobject a2)
{ CALL("OMCFCustomBroadcastReceiver.nativeOnReceive", L(a0); O(a1); O(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCFLooper_nativeOnExecuteJob(JNIEnv *env, jobject cls, jlong a0, jint a1)
{ CALL("OMCFLooper.nativeOnExecuteJob", L(a0); L(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnCameraOpened(JNIEnv *env, jobject cls, jlong a0, jobject a1)
{ CALL("OMCamera2Helper.nativeOnCameraOpened", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnCameraClosed(JNIEnv *env, jobject cls, jlong a0, jobject a1)
{ CALL("OMCamera2Helper.nativeOnCameraClosed", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnCameraDisconnected(JNIEnv *env, jobject cls, jlong a0, jobject a1)
{ CALL("OMCamera2Helper.nativeOnCameraDisconnected", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnCameraError(JNIEnv *env, jobject cls, jlong a0, jobject a1, jint a2)
{ CALL("OMCamera2Helper.nativeOnCameraError", L(a0); O(a1); L(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnCaptureStarted(JNIEnv *env, jobject cls, jlong a0, jobject a1, jobject a2, jlong a3)
{ CALL("OMCamera2Helper.nativeOnCaptureStarted", L(a0); O(a1); O(a2); L(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnCaptureProgressed(JNIEnv *env, jobject cls, jlong a0, jobject a1, jobject a2, jobject a3)
{ CALL("OMCamera2Helper.nativeOnCaptureProgressed", L(a0); O(a1); O(a2); O(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnCaptureCompleted(JNIEnv *env, jobject cls, jlong a0, jobject a1, jobject a2, jobject a3)
{ CALL("OMCamera2Helper.nativeOnCaptureCompleted", L(a0); O(a1); O(a2); O(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnCaptureFailed(JNIEnv *env, jobject cls, jlong a0, jobject a1, jobject a2, jobject a3)
{ CALL("OMCamera2Helper.nativeOnCaptureFailed", L(a0); O(a1); O(a2); O(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnCaptureSequenceCompleted(JNIEnv *env, jobject cls, jlong a0, jobject a1, jint a2, jlong a3)
{ CALL("OMCamera2Helper.nativeOnCaptureSequenceCompleted", L(a0); O(a1); L(a2); L(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnCaptureSequenceAborted(JNIEnv *env, jobject cls, jlong a0, jobject a1, jint a2)
{ CALL("OMCamera2Helper.nativeOnCaptureSequenceAborted", L(a0); O(a1); L(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnCaptureSessionActive(JNIEnv *env, jobject cls, jlong a0, jobject a1)
{ CALL("OMCamera2Helper.nativeOnCaptureSessionActive", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnCaptureSessionClosed(JNIEnv *env, jobject cls, jlong a0, jobject a1)
{ CALL("OMCamera2Helper.nativeOnCaptureSessionClosed", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnCaptureSessionConfigureFailed(JNIEnv *env, jobject cls, jlong a0, jobject a1)
{ CALL("OMCamera2Helper.nativeOnCaptureSessionConfigureFailed", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnCaptureSessionConfigured(JNIEnv *env, jobject cls, jlong a0, jobject a1)
{ CALL("OMCamera2Helper.nativeOnCaptureSessionConfigured", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnCaptureSessionReady(JNIEnv *env, jobject cls, jlong a0, jobject a1)
{ CALL("OMCamera2Helper.nativeOnCaptureSessionReady", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCamera2Helper_nativeOnImageAvailable(JNIEnv *env, jobject cls, jlong a0, jobject a1)
{ CALL("OMCamera2Helper.nativeOnImageAvailable", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCameraHelper_nativeOnPictureTaken(JNIEnv *env, jobject cls, jlong a0, jbyteArray a1, jint a2)
{ CALL("OMCameraHelper.nativeOnPictureTaken", L(a0); O(a1); L(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCameraHelper_nativeOnAutoFocused(JNIEnv *env, jobject cls, jlong a0, jboolean a1)
{ CALL("OMCameraHelper.nativeOnAutoFocused", L(a0); B(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCameraHelper_nativeOnPreviewCallback(JNIEnv *env, jobject cls, jlong a0, jobject a1, jlong a2)
{ CALL("OMCameraHelper.nativeOnPreviewCallback", L(a0); O(a1); L(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCameraHelper_nativeOnAutoFocusMoved(JNIEnv *env, jobject cls, jlong a0, jboolean a1)
{ CALL("OMCameraHelper.nativeOnAutoFocusMoved", L(a0); B(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMChoreographerHelper_nativeOnVSync(JNIEnv *env, jobject cls, jlong a0, jlong a1)
{ CALL("OMChoreographerHelper.nativeOnVSync", L(a0); L(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMClipboardChangedListener_nativeOnPrimaryClipChanged(JNIEnv *env, jobject cls, jlong a0)
{ CALL("OMClipboardChangedListener.nativeOnPrimaryClipChanged", L(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMContentObserver_nativeOnChange(JNIEnv *env, jobject cls, jlong a0, jobject a1, jboolean a2)
{ CALL("OMContentObserver.nativeOnChange", L(a0); O(a1); B(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCustomBroadcastReceiver_nativeOnReceive(JNIEnv *env, jobject cls, jlong a0, jobject a1, jobject a2)
{ CALL("OMCustomBroadcastReceiver.nativeOnReceive", L(a0); O(a1); O(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCustomTabsCallbackImpl_nativeOnNavigationEvent(JNIEnv *env, jobject cls, jlong a0, jint a1, jobject a2)
{ CALL("OMCustomTabsCallbackImpl.nativeOnNavigationEvent", L(a0); L(a1); O(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMCustomTabsServiceConnectionImpl_nativeOnCustomTabsServiceConnected(JNIEnv *env, jobject cls, jlong a0, jobject a1, jobject a2)
{ CALL("OMCustomTabsServiceConnectionImpl.nativeOnCustomTabsServiceConnected", L(a0); O(a1); O(a2);); }

JNIEXPORT jint JNICALL Java_com_jalsator_runtime_OMCustomView_nativeOnInputConnectionChangeBatchNestingLevel(JNIEnv *env, jobject cls, jint a0, jboolean a1, jobject a2)
{ CALL("OMCustomView.nativeOnInputConnectionChangeBatchNestingLevel", L(a0); B(a1); O(a2);); return 0; }

JNIEXPORT jboolean JNICALL Java_com_jalsator_runtime_OMCustomView_nativeOnInputConnectionCommitText(JNIEnv *env, jobject cls, jstring a0, jint a1)
{ CALL("OMCustomView.nativeOnInputConnectionCommitText", O(a0); L(a1);); return 0; }

JNIEXPORT jboolean JNICALL Java_com_jalsator_runtime_OMCustomView_nativeOnInputConnectionDeleteSurroundingText(JNIEnv *env, jobject cls, jint a0, jint a1)
{ CALL("OMCustomView.nativeOnInputConnectionDeleteSurroundingText", L(a0); L(a1);); return 0; }

JNIEXPORT jboolean JNICALL Java_com_jalsator_runtime_OMCustomView_nativeOnInputConnectionFinishComposing(JNIEnv *env, jobject cls)
{ CALL("OMCustomView.nativeOnInputConnectionFinishComposing", ); return 0; }

JNIEXPORT jint JNICALL Java_com_jalsator_runtime_OMCustomView_nativeOnInputConnectionGetCursorCapsMode(JNIEnv *env, jobject cls, jint a0)
{ CALL("OMCustomView.nativeOnInputConnectionGetCursorCapsMode", L(a0);); return 0; }

JNIEXPORT jobject JNICALL Java_com_jalsator_runtime_OMCustomView_nativeOnInputConnectionGetExtractedText(JNIEnv *env, jobject cls, jobject a0, jint a1)
{ CALL("OMCustomView.nativeOnInputConnectionGetExtractedText", O(a0); L(a1);); return NULL; }

JNIEXPORT jstring JNICALL Java_com_jalsator_runtime_OMCustomView_nativeOnInputConnectionGetSelectedText(JNIEnv *env, jobject cls, jint a0)
{ CALL("OMCustomView.nativeOnInputConnectionGetSelectedText", L(a0);); return NULL; }

JNIEXPORT jstring JNICALL Java_com_jalsator_runtime_OMCustomView_nativeOnInputConnectionGetTextAfterCursor(JNIEnv *env, jobject cls, jint a0, jint a1)
{ CALL("OMCustomView.nativeOnInputConnectionGetTextAfterCursor", L(a0); L(a1);); return NULL; }

JNIEXPORT jstring JNICALL Java_com_jalsator_runtime_OMCustomView_nativeOnInputConnectionGetTextBeforeCursor(JNIEnv *env, jobject cls, jint a0, jint a1)
{ CALL("OMCustomView.nativeOnInputConnectionGetTextBeforeCursor", L(a0); L(a1);); return NULL; }

JNIEXPORT jboolean JNICALL Java_com_jalsator_runtime_OMCustomView_nativeOnInputConnectionPerformContextMenuAction(JNIEnv *env, jobject cls, jint a0)
{ CALL("OMCustomView.nativeOnInputConnectionPerformContextMenuAction", L(a0);); return 0; }

JNIEXPORT jboolean JNICALL Java_com_jalsator_runtime_OMCustomView_nativeOnInputConnectionPerformEditorAction(JNIEnv *env, jobject cls, jint a0)
{ CALL("OMCustomView.nativeOnInputConnectionPerformEditorAction", L(a0);); return 0; }

JNIEXPORT jboolean JNICALL Java_com_jalsator_runtime_OMCustomView_nativeOnInputConnectionSetComposingRegion(JNIEnv *env, jobject cls, jint a0, jint a1)
{ CALL("OMCustomView.nativeOnInputConnectionSetComposingRegion", L(a0); L(a1);); return 0; }

JNIEXPORT jboolean JNICALL Java_com_jalsator_runtime_OMCustomView_nativeOnInputConnectionSetComposingText(JNIEnv *env, jobject cls, jstring a0, jint a1)
{ CALL("OMCustomView.nativeOnInputConnectionSetComposingText", O(a0); L(a1);); return 0; }

JNIEXPORT jboolean JNICALL Java_com_jalsator_runtime_OMCustomView_nativeOnInputConnectionSetSelection(JNIEnv *env, jobject cls, jint a0, jint a1)
{ CALL("OMCustomView.nativeOnInputConnectionSetSelection", L(a0); L(a1);); return 0; }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMDialogFragment_nativeOnActionClick(JNIEnv *env, jobject cls, jlong a0, jint a1)
{ CALL("OMDialogFragment.nativeOnActionClick", L(a0); L(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMInputDeviceListener_nativeOnInputDeviceAdded(JNIEnv *env, jobject cls, jlong a0, jint a1)
{ CALL("OMInputDeviceListener.nativeOnInputDeviceAdded", L(a0); L(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMInputDeviceListener_nativeOnInputDeviceRemoved(JNIEnv *env, jobject cls, jlong a0, jint a1)
{ CALL("OMInputDeviceListener.nativeOnInputDeviceRemoved", L(a0); L(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMInputDeviceListener_nativeOnInputDeviceChanged(JNIEnv *env, jobject cls, jlong a0, jint a1)
{ CALL("OMInputDeviceListener.nativeOnInputDeviceChanged", L(a0); L(a1);); }

JNIEXPORT jboolean JNICALL Java_com_jalsator_runtime_OMInputHandler_nativeDispatchKeyEvent(JNIEnv *env, jobject cls, jint a0, jint a1, jint a2, jint a3, jint a4, jint a5, jlong a6, jint a7, jint a8, jint a9)
{ CALL("OMInputHandler.nativeDispatchKeyEvent", L(a0); L(a1); L(a2); L(a3); L(a4); L(a5); L(a6); L(a7); L(a8); L(a9);); return 0; }

JNIEXPORT jboolean JNICALL Java_com_jalsator_runtime_OMInputHandler_nativeDispatchMotionEvent(JNIEnv *env, jobject cls, jlong a0, jint a1, jint a2, jint a3, jint a4, jint a5, jint a6, jobject a7, jint a8)
{ CALL("OMInputHandler.nativeDispatchMotionEvent", L(a0); L(a1); L(a2); L(a3); L(a4); L(a5); L(a6); O(a7); L(a8);); return 0; }

JNIEXPORT jboolean JNICALL Java_com_jalsator_runtime_OMInputHandler_nativeDispatchGameControllerEvent(JNIEnv *env, jobject cls, jlong a0, jint a1, jfloat a2, jfloat a3, jfloat a4, jfloat a5, jfloat a6, jfloat a7, jfloat a8, jfloat a9)
{ CALL("OMInputHandler.nativeDispatchGameControllerEvent", L(a0); L(a1); D(a2); D(a3); D(a4); D(a5); D(a6); D(a7); D(a8); D(a9);); return 0; }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMLocationSource_nativeOnLocationChanged(JNIEnv *env, jobject cls, jlong a0, jobject a1)
{ CALL("OMLocationSource.nativeOnLocationChanged", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMLocationSource_nativeOnImmediateLocationUnavailableError(JNIEnv *env, jobject cls, jlong a0)
{ CALL("OMLocationSource.nativeOnImmediateLocationUnavailableError", L(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMLooper_nativeOnExecuteJob(JNIEnv *env, jobject cls, jlong a0, jint a1)
{ CALL("OMLooper.nativeOnExecuteJob", L(a0); L(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMMailSender_nativeOnMailFinish(JNIEnv *env, jobject cls, jlong a0, jint a1)
{ CALL("OMMailSender.nativeOnMailFinish", L(a0); L(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMMediaCodecCallbackHelper_nativeOnError(JNIEnv *env, jobject cls, jlong a0, jobject a1, jobject a2)
{ CALL("OMMediaCodecCallbackHelper.nativeOnError", L(a0); O(a1); O(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMMediaCodecCallbackHelper_nativeOnInputBufferAvailable(JNIEnv *env, jobject cls, jlong a0, jobject a1, jint a2)
{ CALL("OMMediaCodecCallbackHelper.nativeOnInputBufferAvailable", L(a0); O(a1); L(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMMediaCodecCallbackHelper_nativeOnOutputBufferAvailable(JNIEnv *env, jobject cls, jlong a0, jobject a1, jint a2, jobject a3)
{ CALL("OMMediaCodecCallbackHelper.nativeOnOutputBufferAvailable", L(a0); O(a1); L(a2); O(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMMediaCodecCallbackHelper_nativeOnOutputFormatChanged(JNIEnv *env, jobject cls, jlong a0, jobject a1, jobject a2)
{ CALL("OMMediaCodecCallbackHelper.nativeOnOutputFormatChanged", L(a0); O(a1); O(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMMediaPlayerListener_nativeOnPrepared(JNIEnv *env, jobject cls, jlong a0, jobject a1)
{ CALL("OMMediaPlayerListener.nativeOnPrepared", L(a0); O(a1);); }

JNIEXPORT jboolean JNICALL Java_com_jalsator_runtime_OMMediaPlayerListener_nativeOnError(JNIEnv *env, jobject cls, jlong a0, jobject a1, jint a2, jint a3)
{ CALL("OMMediaPlayerListener.nativeOnError", L(a0); O(a1); L(a2); L(a3);); return 0; }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMMediaPlayerListener_nativeOnCompletion(JNIEnv *env, jobject cls, jlong a0, jobject a1)
{ CALL("OMMediaPlayerListener.nativeOnCompletion", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMMediaScannerHelper_nativeOnMediaScanned(JNIEnv *env, jobject cls, jstring a0, jobject a1)
{ CALL("OMMediaScannerHelper.nativeOnMediaScanned", O(a0); O(a1);); }

static jobject default_return(JNIEnv *env, jobject method)
{
    if (method == NULL) return NULL;
    jobject type = call_object(env, method, "getReturnType", "()Ljava/lang/Class;");
    jclass k = (*env)->GetObjectClass(env, type);
    if (!(*env)->CallBooleanMethod(env, type, (*env)->GetMethodID(env, k, "isPrimitive", "()Z"))) return NULL;
    /* A one-element array of the primitive type holds its zero; void has no array. */
    jclass arrays = (*env)->FindClass(env, "java/lang/reflect/Array");
    jobject array = (*env)->CallStaticObjectMethod(env, arrays,
        (*env)->GetStaticMethodID(env, arrays, "newInstance", "(Ljava/lang/Class;I)Ljava/lang/Object;"), type, 1);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
    return (*env)->CallStaticObjectMethod(env, arrays,
        (*env)->GetStaticMethodID(env, arrays, "get", "(Ljava/lang/Object;I)Ljava/lang/Object;"), array, 0);
}

static jobject known_method(JNIEnv *env, jobject handler, jint id)
{
    jclass k = (*env)->GetObjectClass(env, handler);
    jobject known = (*env)->GetObjectField(env, handler, (*env)->GetFieldID(env, k, "mKnownMethods", "Ljava/util/HashMap;"));
    jobject entries = call_object(env, call_object(env, known, "entrySet", "()Ljava/util/Set;"), "iterator", "()Ljava/util/Iterator;");
    jclass iterator = (*env)->FindClass(env, "java/util/Iterator");
    jclass entry = (*env)->FindClass(env, "java/util/Map$Entry");
    jmethodID has_next = (*env)->GetMethodID(env, iterator, "hasNext", "()Z");
    jmethodID next = (*env)->GetMethodID(env, iterator, "next", "()Ljava/lang/Object;");
    jmethodID get_value = (*env)->GetMethodID(env, entry, "getValue", "()Ljava/lang/Object;");
    jmethodID int_value = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Integer"), "intValue", "()I");
    while ((*env)->CallBooleanMethod(env, entries, has_next)) {
        jobject e = (*env)->CallObjectMethod(env, entries, next);
        jobject value = (*env)->CallObjectMethod(env, e, get_value);
        if ((*env)->CallIntMethod(env, value, int_value) == id)
            return (*env)->CallObjectMethod(env, e, (*env)->GetMethodID(env, entry, "getKey", "()Ljava/lang/Object;"));
        (*env)->DeleteLocalRef(env, e);
        (*env)->DeleteLocalRef(env, value);
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMMediaSessionManager_nativeOnRemoteControlEvent(JNIEnv *env, jobject cls, jlong a0, jint a1, jboolean a2, jlong a3)
{ CALL("OMMediaSessionManager.nativeOnRemoteControlEvent", L(a0); L(a1); B(a2); L(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMMessageSender_nativeOnMessageFinish(JNIEnv *env, jobject cls, jlong a0, jint a1)
{ CALL("OMMessageSender.nativeOnMessageFinish", L(a0); L(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMNativeBroadcastReceiver_nativeOnReceive(JNIEnv *env, jobject cls, jlong a0, jobject a1, jobject a2, jobject a3)
{ CALL("OMNativeBroadcastReceiver.nativeOnReceive", L(a0); O(a1); O(a2); O(a3);); }

JNIEXPORT jobject JNICALL Java_com_jalsator_runtime_OMNativeInvocationHandler_nativeKnownInvoke(JNIEnv *env, jobject cls, jlong a0, jobject a1, jint a2, jobjectArray a3)
{ CALL("OMNativeInvocationHandler.nativeKnownInvoke", L(a0); O(a1); L(a2); O(a3);); return default_return(env, known_method(env, cls, a2)); }

JNIEXPORT jobject JNICALL Java_com_jalsator_runtime_OMNativeInvocationHandler_nativeUnknownInvoke(JNIEnv *env, jobject cls, jlong a0, jobject a1, jobject a2, jobjectArray a3)
{ CALL("OMNativeInvocationHandler.nativeUnknownInvoke", L(a0); O(a1); O(a2); O(a3);); return default_return(env, a2); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMNetService_nativeOnRegisterReply(JNIEnv *env, jobject cls, jlong a0, jint a1, jstring a2, jstring a3)
{ CALL("OMNetService.nativeOnRegisterReply", L(a0); L(a1); O(a2); O(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMNetService_nativeOnResolveReply(JNIEnv *env, jobject cls, jlong a0, jint a1, jstring a2, jstring a3, jint a4)
{ CALL("OMNetService.nativeOnResolveReply", L(a0); L(a1); O(a2); O(a3); L(a4);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMNetService_nativeOnDiscoveryReply(JNIEnv *env, jobject cls, jlong a0, jint a1, jstring a2, jstring a3)
{ CALL("OMNetService.nativeOnDiscoveryReply", L(a0); L(a1); O(a2); O(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMOnAudioFocusChangeListener_nativeOnAudioFocusChange(JNIEnv *env, jobject cls, jlong a0, jint a1)
{ CALL("OMOnAudioFocusChangeListener.nativeOnAudioFocusChange", L(a0); L(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMPermissionsManager_nativeOnRequestPermissionsResult(JNIEnv *env, jobject cls, jint a0, jobjectArray a1, jintArray a2)
{ CALL("OMPermissionsManager.nativeOnRequestPermissionsResult", L(a0); O(a1); O(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMPopupWindow_nativeOnTouchEvent(JNIEnv *env, jobject cls, jlong a0, jint a1, jint a2, jint a3, jint a4, jdouble a5)
{ CALL("OMPopupWindow.nativeOnTouchEvent", L(a0); L(a1); L(a2); L(a3); L(a4); D(a5);); }

JNIEXPORT jint JNICALL Java_com_jalsator_runtime_OMProcessServiceHandler_nativeStart(JNIEnv *env, jobject cls, jintArray a0, jbyteArray a1)
{ CALL("OMProcessServiceHandler.nativeStart", O(a0); O(a1);); set_creation_result(env, cls); return 0; }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMProcessServiceHelper_TEST(JNIEnv *env, jobject cls)
{ CALL("OMProcessServiceHelper.TEST", ); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMProcessServiceHelper_nativeOnProcessDestroy(JNIEnv *env, jobject cls, jint a0)
{ CALL("OMProcessServiceHelper.nativeOnProcessDestroy", L(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMRemoteControl_nativeOnRemoteControlEvent(JNIEnv *env, jobject cls, jlong a0, jint a1, jboolean a2, jlong a3)
{ CALL("OMRemoteControl.nativeOnRemoteControlEvent", L(a0); L(a1); B(a2); L(a3);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMSecSystemCAStore_nativeReturnCertificate(JNIEnv *env, jobject cls, jlong a0, jbyteArray a1)
{ CALL("OMSecSystemCAStore.nativeReturnCertificate", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMSpeechHelper_nativeOnBeginningOfSpeech(JNIEnv *env, jobject cls, jlong a0)
{ CALL("OMSpeechHelper.nativeOnBeginningOfSpeech", L(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMSpeechHelper_nativeOnEndOfSpeech(JNIEnv *env, jobject cls, jlong a0)
{ CALL("OMSpeechHelper.nativeOnEndOfSpeech", L(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMSpeechHelper_nativeOnError(JNIEnv *env, jobject cls, jlong a0, jint a1)
{ CALL("OMSpeechHelper.nativeOnError", L(a0); L(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMSpeechHelper_nativeOnPartialResults(JNIEnv *env, jobject cls, jlong a0, jobject a1)
{ CALL("OMSpeechHelper.nativeOnPartialResults", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMSpeechHelper_nativeOnReadyForSpeech(JNIEnv *env, jobject cls, jlong a0, jobject a1)
{ CALL("OMSpeechHelper.nativeOnReadyForSpeech", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMSpeechHelper_nativeOnResults(JNIEnv *env, jobject cls, jlong a0, jobject a1)
{ CALL("OMSpeechHelper.nativeOnResults", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMSpellChecker_nativeOnGetSuggestions(JNIEnv *env, jobject cls, jlong a0, jobjectArray a1, jboolean a2)
{ CALL("OMSpellChecker.nativeOnGetSuggestions", L(a0); O(a1); B(a2);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMSurfaceTextureListener_nativeOnFrameAvailable(JNIEnv *env, jobject cls, jlong a0)
{ CALL("OMSurfaceTextureListener.nativeOnFrameAvailable", L(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMSurfaceView_nativeSurfaceChanged(JNIEnv *env, jobject cls, jobject a0, jlong a1)
{ CALL("OMSurfaceView.nativeSurfaceChanged", O(a0); L(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMSurfaceView_nativeSurfaceCreated(JNIEnv *env, jobject cls, jobject a0, jlong a1)
{ CALL("OMSurfaceView.nativeSurfaceCreated", O(a0); L(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMSurfaceView_nativeSurfaceDestroyed(JNIEnv *env, jobject cls, jobject a0, jlong a1)
{ CALL("OMSurfaceView.nativeSurfaceDestroyed", O(a0); L(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMSurfaceView_nativeSurfaceRedrawNeeded(JNIEnv *env, jobject cls, jobject a0, jlong a1)
{ CALL("OMSurfaceView.nativeSurfaceRedrawNeeded", O(a0); L(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMTelephonyHelper_nativePostCTRadioAccessTechnologyDidChangeNotification(JNIEnv *env, jobject cls, jstring a0)
{ CALL("OMTelephonyHelper.nativePostCTRadioAccessTechnologyDidChangeNotification", O(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMTextToSpeechCreator_nativeOnInitListener(JNIEnv *env, jobject cls, jlong a0, jint a1)
{ CALL("OMTextToSpeechCreator.nativeOnInitListener", L(a0); L(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMTextToSpeechCreator_nativeOnUtteranceDone(JNIEnv *env, jobject cls, jlong a0, jstring a1)
{ CALL("OMTextToSpeechCreator.nativeOnUtteranceDone", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMTextToSpeechCreator_nativeOnUtteranceError(JNIEnv *env, jobject cls, jlong a0, jstring a1)
{ CALL("OMTextToSpeechCreator.nativeOnUtteranceError", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMTextToSpeechCreator_nativeOnUtteranceStart(JNIEnv *env, jobject cls, jlong a0)
{ CALL("OMTextToSpeechCreator.nativeOnUtteranceStart", L(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMVRShellServiceLifecycleHandler_nativeOnDestroy(JNIEnv *env, jobject cls, jobject a0)
{ CALL("OMVRShellServiceLifecycleHandler.nativeOnDestroy", O(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMVRShellServiceLifecycleHandler_nativeOnVRActivityStart(JNIEnv *env, jobject cls)
{ CALL("OMVRShellServiceLifecycleHandler.nativeOnVRActivityStart", ); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMVRShellServiceLifecycleHandler_nativeOnTrimMemory(JNIEnv *env, jobject cls, jint a0)
{ CALL("OMVRShellServiceLifecycleHandler.nativeOnTrimMemory", L(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMWebKitLocalStorageReader_nativeOnError(JNIEnv *env, jobject cls, jlong a0)
{ CALL("OMWebKitLocalStorageReader.nativeOnError", L(a0);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_OMWebKitLocalStorageReader_nativeOnResult(JNIEnv *env, jobject cls, jlong a0, jstring a1)
{ CALL("OMWebKitLocalStorageReader.nativeOnResult", L(a0); O(a1);); }

JNIEXPORT void JNICALL Java_com_jalsator_runtime_TestLooper_nativeOnExecuteJob(JNIEnv *env, jobject cls, jlong a0, jint a1)
{ CALL("TestLooper.nativeOnExecuteJob", L(a0); L(a1);); }

#endif
