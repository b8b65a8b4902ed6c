/*
 * STAND-IN: a Robolectric shadow of WebView (named in robolectric.properties) whose
 * getWebViewClassLoader() gives the class loader that holds the provider glue stand-in in
 * org.chromium.support_lib_glue; all else is Robolectric's own ShadowWebView.
 */
package standin;

import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewClassLoader extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
