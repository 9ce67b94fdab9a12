/*
 * Opens a URL in an offscreen WebView, reads one localStorage value from that page's origin, and
 * hands the outcome to native code. getWebViewLocalStorage sets up the WebView, registers a
 * JavaScript bridge named callbacks and a WebViewClient, and then starts the load. When the page
 * finishes, an injected script reads the key and calls back into Java, which forwards the value to
 * nativeOnResult; load, HTTP and certificate errors go to nativeOnError. Both callbacks pass
 * mNativePtr as read at call time, so setNativePtr has to be called before those callbacks arrive.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

public class OMWebKitLocalStorageReader {
    public void getWebViewLocalStorage(Context context, String url, final String key) {
        mWebView = new WebView(context);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // DOM storage must be on for window.localStorage to exist in the page, and JavaScript must
        // be on to run the injected reader script.
        settings.setDomStorageEnabled(true);

        // Do not allow file access from file urls regardless of SDK version.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Guards onPageFinished so the reader script is injected only for the first finished page.
        final AtomicBoolean done = new AtomicBoolean(false);
        mWebView.addJavascriptInterface(
                new Object() {
                    @JavascriptInterface
                    public void onResult(String jsonResult) {
                        // Methods marked with JavascriptInterface run on a WebView background
                        // thread rather than the UI thread, so native code receives the result
                        // there.
                        nativeOnResult(mNativePtr, jsonResult);
                    }
                },
                "callbacks");

        mWebView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (!done.get()) {
                            done.set(true);
                            // The key is quoted as a JS string literal so it cannot break out of the script.
                            String js =
                                    "javascript:("
                                            + " function () {"
                                            + " var value = window.localStorage["
                                            + JSONObject.quote(key)
                                            + "];"
                                            + " window.callbacks.onResult(value);"
                                            + " }"
                                            + " ) ()";
                            view.loadUrl(js);
                        }
                    }

                    @Override
                    public void onReceivedError(
                            WebView view, WebResourceRequest request, WebResourceError error) {
                        // This fires for each failed request, including subresources, so native
                        // code may see an error even when a result also arrives.
                        nativeOnError(mNativePtr);
                    }

                    @Override
                    public void onReceivedSslError(
                            WebView view, SslErrorHandler handler, SslError error) {
                        nativeOnError(mNativePtr);
                    }

                    @Override
                    public void onReceivedHttpError(
                            WebView view, WebResourceRequest request, WebResourceResponse error) {
                        nativeOnError(mNativePtr);
                    }
                });

        mWebView.loadUrl(url);
    }

    public native void nativeOnError(long nativePtr);

    public native void nativeOnResult(long nativePtr, String jsonResult);

    public void destroy() {
        mWebView.destroy();
    }

    public void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    WebView mWebView;
    long mNativePtr = 0;
}
