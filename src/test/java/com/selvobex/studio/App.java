package com.selvobex.studio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import app.webview.AuthClient;

import org.chromium.support_lib_glue.ProviderFactory;
import org.chromium.support_lib_glue.ReplyProxy;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: MainActivity started as the app starts, with the WebView's part played. */
final class App {
    static final String DETAIL = "https://storefront.example/__app_android_detail__/index.html";
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    App() {
        // FileProvider keeps its roots for the process, but each test has new app directories.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // From here on, each page load tells the WebView's client the page started and finished.
        shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks();
    }

    /** The WebView loads url as a new history entry. */
    App open(String url) {
        shadowOf(activity.webView).pushEntryToHistory(url);
        activity.webView.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** The URL that the app last loaded. */
    String loaded() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** A page of origin posts text (or bytes) to the SelvobexAndroid object. */
    ReplyProxy post(String origin, boolean mainFrame, Object message) {
        return ProviderFactory.provider(activity.webView).post("SelvobexAndroid", origin, mainFrame, message);
    }

    ReplyProxy post(String message) {
        return post("https://storefront.example", true, message);
    }

    /** Lets the background executors finish and the main looper run what they posted. */
    App settle() throws Exception {
        activity.executor.submit(() -> { }).get();
        AuthClient.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }
}
