/*
 * The WebView provider factory as the app calls it: its features, a provider per WebView and its
 * statics. WebViewCallbackAdapter implements it over the provider's boundary interface.
 */
package l;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public interface o {
    String[] b();

    WebViewProviderBoundaryInterface createWebView(WebView webView);

    StaticsBoundaryInterface getStatics();
}
