/*
 * Builds the WebResourceRequest and FileChooserParams objects that the tests pass to the app's
 * WebView clients in place of a real WebView. Requests report no redirect, a user gesture and no
 * headers, and only the URL, method and frame vary.
 */
package com.selvobex.studio;

import android.net.Uri;
import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** Test helper: the requests a WebView would hand its clients. */
final class Pages {
    static WebResourceRequest get(String url) {
        return request(url, "GET", true);
    }

    /**
     * Uri.parse runs on each getUrl call; mainFrame decides how the client treats the request, for
     * instance which subframe loads are allowed.
     */
    static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * acceptTypes is an empty array when none are given; the title, filename hint and intent are
     * always null.
     */
    static WebChromeClient.FileChooserParams params(boolean capture, int mode, String... acceptTypes) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return acceptTypes; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }
}
