/*
 * Covers six helpers that forward Android callbacks to native code: a WebView local-storage
 * reader, mail and SMS composers, permission requests, system-service getters, a custom-tabs
 * connection and session, and a clipboard listener. Each test sets a native pointer on a helper,
 * by reflection when the setter is private, and fires the Android event through Robolectric
 * shadows. It then compares the Host-recorded native calls, filtered by class-name prefix. The
 * filter keeps calls made by activity launch or by other helpers out of the exact-list
 * comparisons. Tests needing an activity launch one through Host before clearing recorded calls.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsService;

import com.jalsator.runtime.host.CustomTabsBrowser;
import com.jalsator.runtime.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 21 to 26: web storage reader, composers, permissions, system services, custom tabs, clipboard. */
@RunWith(RobolectricTestRunner.class)
public class SystemHelperJobsTest {

    /**
     * Keeps recorded calls whose text starts with the prefix, in recording order; "OMM" matches
     * both the OMMailSender and OMMessageSender lines and nothing else these tests produce.
     */
    private static List<String> calls(String prefix) {
        return Host.nativeCalls().stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    /** The native runtime sets the pointer through JNI; the setter is private. */
    private static void setNativePtr(Object target, long ptr) throws Exception {
        // getDeclaredMethod finds only methods declared on the runtime class itself, and throws
        // NoSuchMethodException when the target has no such setter.
        Method set = target.getClass().getDeclaredMethod("setNativePtr", long.class);
        set.setAccessible(true);
        set.invoke(target, ptr);
    }

    @Test
    public void job21_webViewLocalStorageReachesNative() throws Exception {
        Application app = Host.loadApplication();
        Host.clearNativeCalls();
        OMWebKitLocalStorageReader reader = new OMWebKitLocalStorageReader();
        reader.setNativePtr(21);
        // The key holds a double quote, so the test can check how it is escaped when placed into
        // the script.
        reader.getWebViewLocalStorage(app, "https://example.com/", "to\"ken");
        ShadowWebView web = shadowOf(reader.mWebView);
        assertEquals("https://example.com/", web.getLastLoadedUrl());
        // The injected script is checked only after onPageFinished, so the reader first loads the
        // page and only then loads its script into it.
        web.getWebViewClient().onPageFinished(reader.mWebView, "https://example.com/");
        // The key is quoted into the injected script.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("window.localStorage[\"to\\\"ken\"]"));
        // The page's script answers through the "callbacks" interface; then a request fails.
        Object callbacks = web.getJavascriptInterface("callbacks");
        // setAccessible is needed because invoking even a public method reflectively fails when
        // the declaring class is not public.
        Method onResult = callbacks.getClass().getMethod("onResult", String.class);
        onResult.setAccessible(true);
        // The page answers with a JSON-encoded string, and the reader forwards it with its quotes
        // intact.
        onResult.invoke(callbacks, "\"secret\"");
        // A failed load is forwarded with only the pointer, whatever request and error are passed.
        web.getWebViewClient().onReceivedError(reader.mWebView, null, null);
        // Destroying the reader adds no native call; the expected list holds just the two entries.
        reader.destroy();
        assertEquals(List.of(
                "OMWebKitLocalStorageReader.nativeOnResult(21, \"secret\")",
                "OMWebKitLocalStorageReader.nativeOnError(21)"),
            calls("OMWebKitLocalStorageReader."));
    }

    @Test
    public void job22_mailAndSmsComposersReportTheirFinish() throws Exception {
        Activity activity = Host.launch().get();
        Host.clearNativeCalls();
        OMMailSender mail = new OMMailSender();
        setNativePtr(mail, 221);
        OMMessageSender sms = new OMMessageSender();
        setNativePtr(sms, 222);

        // The arguments are subject, To list, null CC, null BCC, body and an HTML flag; true gives
        // the text/html type and a null CC adds no CC extra.
        mail.showEmail("Hi", new String[] { "a@example.com" }, null, null, "<b>x</b>", true);
        ShadowActivity.IntentForResult mailRequest = shadowOf(activity).getNextStartedActivityForResult();
        Intent composed = mailRequest.intent;
        assertEquals(Intent.ACTION_SEND, composed.getAction());
        assertEquals("text/html", composed.getType());
        assertArrayEquals(new String[] { "a@example.com" }, composed.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertFalse(composed.hasExtra(Intent.EXTRA_CC));
        assertEquals("Hi", composed.getStringExtra(Intent.EXTRA_SUBJECT));

        sms.showSMS("hello", new String[] { "123", "456" });
        ShadowActivity.IntentForResult smsRequest = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, smsRequest.intent.getAction());
        // Each recipient is followed by a semicolon, so 123 and 456 become "smsto:123;456;".
        assertEquals("smsto:123;456;", smsRequest.intent.getDataString());
        assertEquals("hello", smsRequest.intent.getStringExtra("sms_body"));

        // Results arrive in reverse order, so the expected list shows each sender reacting only to
        // its own request; both the canceled SMS and the accepted mail report 0.
        shadowOf(activity).receiveResult(smsRequest.intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(mailRequest.intent, Activity.RESULT_OK, null);
        assertEquals(List.of("OMMessageSender.nativeOnMessageFinish(222, 0)", "OMMailSender.nativeOnMailFinish(221, 0)"),
            calls("OMM"));
    }

    @Test
    public void job23_permissionRequestResultReachesNative() {
        Activity activity = Host.launch().get();
        Host.clearNativeCalls();
        // No activity is passed; the request lands on the activity Host launched above, with the
        // given request code.
        OMPermissionsManager.requestPermissions(new String[] { Manifest.permission.CAMERA }, 23);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(23, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);
        // Delivering the result to the activity is what reaches native; Host renders the int array
        // only as its type name.
        activity.onRequestPermissionsResult(23, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(List.of("OMPermissionsManager.nativeOnRequestPermissionsResult(23, [android.permission.CAMERA], int[])"),
            calls("OMPermissionsManager."));
    }

    @Test
    public void job24_systemServiceGettersReturnTheirServices() {
        Application app = Host.loadApplication();
        // assertSame proves each getter hands out the very instance the application's
        // getSystemService returns, not a new one.
        assertSame(app.getSystemService(Context.INPUT_METHOD_SERVICE), OMSystemServiceFactory.getInputMethodManager());
        assertSame(app.getSystemService(Context.INPUT_SERVICE), OMSystemServiceFactory.getInputManager());
        assertSame(app.getSystemService(Context.TELEPHONY_SERVICE), OMSystemServiceFactory.getTelephonyManager());
        assertSame(app.getSystemService(Context.CLIPBOARD_SERVICE), OMSystemServiceFactory.getClipboardManager());
        assertSame(app.getSystemService(Context.CONNECTIVITY_SERVICE), OMSystemServiceFactory.getConnectivityManager());
        assertSame(app.getSystemService(Context.ACTIVITY_SERVICE), OMSystemServiceFactory.getActivityManager());
        assertSame(app.getSystemService(Context.ACCESSIBILITY_SERVICE), OMSystemServiceFactory.getAccessibilityManager());
        assertSame(app.getSystemService(Context.CAMERA_SERVICE), OMSystemServiceFactory.getCameraManager());
        assertSame(app.getSystemService(Context.AUDIO_SERVICE), OMSystemServiceFactory.getAudioManager());
        assertSame(app.getSystemService(Context.CAPTIONING_SERVICE), OMSystemServiceFactory.getCaptioningManager());
    }

    @Test
    public void job25_customTabsConnectionAndNavigationReachNative() throws Exception {
        Application app = Host.loadApplication();
        Host.clearNativeCalls();
        // The browser's service, which hands navigation events back through the session callback.
        CustomTabsBrowser browser = new CustomTabsBrowser();
        // Binding for the custom-tabs action in that package reaches the browser service created
        // above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.example.browser"),
            new ComponentName("com.example.browser", "com.example.browser.TabsService"), browser);

        // The native side keeps the client it is handed and opens a session with its callback.
        final CustomTabsClient[] client = new CustomTabsClient[1];
        // The subclass records the client before calling super, so the test can open a session on
        // it; super still forwards the connection to native.
        OMCustomTabsServiceConnectionImpl connection = new OMCustomTabsServiceConnectionImpl() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient tabsClient) {
                client[0] = tabsClient;
                super.onCustomTabsServiceConnected(name, tabsClient);
            }
        };
        connection.setNativePtr(25);
        // bindCustomTabsService returns true only when the bind request was accepted.
        assertTrue(CustomTabsClient.bindCustomTabsService(app, "com.example.browser", connection));
        // The connection is delivered on the main looper, so client[0] stays null until this idle.
        Host.idle();
        OMCustomTabsCallbackImpl callback = new OMCustomTabsCallbackImpl();
        callback.setNativePtr(26);
        client[0].newSession(callback);
        // The browser fires the event through the session callback it was handed, and the
        // following idle lets it reach native.
        browser.session.onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
        Host.idle();
        // The second argument is recorded as the client's simple class name, which is why the
        // expected text reads it from client[0].
        assertEquals(List.of(
                "OMCustomTabsServiceConnectionImpl.nativeOnCustomTabsServiceConnected(25, ComponentName, "
                    + client[0].getClass().getSimpleName() + ")",
                "OMCustomTabsCallbackImpl.nativeOnNavigationEvent(26, " + CustomTabsCallback.NAVIGATION_FINISHED + ", null)"),
            calls("OMCustomTabs"));
    }

    @Test
    public void job26_clipboardChangeReachesNativeOnceItHasATarget() throws Exception {
        Host.loadApplication();
        Host.clearNativeCalls();
        ClipboardManager clipboard = OMSystemServiceFactory.getClipboardManager();
        OMClipboardChangedListener listener = new OMClipboardChangedListener();
        // The first clip change happens before the listener has a pointer and must not reach
        // native; only the change after setting 26 is recorded.
        clipboard.addPrimaryClipChangedListener(listener);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "before"));
        Host.idle();
        setNativePtr(listener, 26);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "after"));
        Host.idle();
        // Removed, so later clipboard changes in the same process can't reach this listener.
        clipboard.removePrimaryClipChangedListener(listener);
        assertEquals(List.of("OMClipboardChangedListener.nativeOnPrimaryClipChanged(26)"), calls("OMClipboardChangedListener."));
    }
}
