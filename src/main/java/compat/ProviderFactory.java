/*
 * The WebView provider factory as the app calls it: its features, a provider per WebView and its
 * statics. WebViewCallbackAdapter implements it over the provider's boundary interface.
 */
package compat;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public interface ProviderFactory {
    String[] getWebViewFeatures();

    WebViewProviderBoundaryInterface createWebView(WebView webView);

    StaticsBoundaryInterface getStatics();
}
