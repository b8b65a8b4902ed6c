/*
 * STAND-IN for the WebView provider's support-library glue (the WebView APK's side of
 * androidx.webkit's boundary interfaces), which Robolectric's WebView does not have. The app loads
 * this class from WebView.getWebViewClassLoader(), as on a phone, and asks it for the provider
 * factory. It supports the web message listener only: see Provider.
 */
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

public final class SupportLibReflectionUtil {
    public static InvocationHandler createWebViewProviderFactory() {
        return handlerFor(new ProviderFactory());
    }

    /** Hands each call made through a boundary interface to target's method of the same name. */
    static InvocationHandler handlerFor(Object target) {
        return (proxy, method, args) -> {
            try {
                return target.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
            } catch (InvocationTargetException error) {
                throw error.getCause();
            }
        };
    }
}
