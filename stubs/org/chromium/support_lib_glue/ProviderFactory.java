/*
 * STAND-IN provider factory (see SupportLibReflectionUtil): reports the web message listener and
 * array-buffer features and keeps one Provider per WebView.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.Map;
import java.util.WeakHashMap;

public final class ProviderFactory {
    private static final Map<WebView, Provider> providers = new WeakHashMap<>();

    public String[] getSupportedFeatures() {
        return new String[] {"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    public InvocationHandler createWebView(WebView view) {
        return SupportLibReflectionUtil.handlerFor(provider(view));
    }

    /** The provider of a WebView, through which a run posts page messages. */
    public static synchronized Provider provider(WebView view) {
        return providers.computeIfAbsent(view, Provider::new);
    }
}
