/*
 * Finds the WebView provider's support-library glue the way a phone does: a factory made by a
 * class in the WebView's class loader, cast to the boundary interface and wrapped in a
 * WebViewCallbackAdapter. With no glue in the WebView there is no factory and no feature.
 */
package compat;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import support.WebViewCallbackAdapter;

public final class ProviderHolder {
    public static final ProviderFactory factory = find();
    public static final String[] features = factory == null ? new String[0] : factory.getWebViewFeatures();

    private static ProviderFactory find() {
        try {
            Class<?> glue = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil",
                false, WebView.getWebViewClassLoader());
            InvocationHandler handler = (InvocationHandler) glue.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
            return new WebViewCallbackAdapter(BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebViewProviderFactoryBoundaryInterface.class, handler));
        } catch (ReflectiveOperationException noGlue) {
            return null;
        }
    }
}
