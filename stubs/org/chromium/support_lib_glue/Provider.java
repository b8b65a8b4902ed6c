/*
 * STAND-IN provider of one WebView (see SupportLibReflectionUtil): keeps the web message listeners
 * that the app adds and removes, and lets a run post a page message to one of them, as a page's
 * script would through the object the listener is registered as.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.HashMap;
import java.util.Map;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class Provider {
    public final WebView view;
    public final Map<String, InvocationHandler> listeners = new HashMap<>();
    public final Map<String, String[]> originRules = new HashMap<>();

    public Provider(WebView view) {
        this.view = view;
    }

    public void addWebMessageListener(String jsObjectName, String[] allowedOriginRules, InvocationHandler listener) {
        listeners.put(jsObjectName, listener);
        originRules.put(jsObjectName, allowedOriginRules);
    }

    public void removeWebMessageListener(String jsObjectName) {
        listeners.remove(jsObjectName);
        originRules.remove(jsObjectName);
    }

    /**
     * Posts data (a String or a byte[]) from a frame of origin to the listener registered as
     * jsObjectName, and returns the reply proxy that keeps what the app posts back, or null when
     * no listener is registered under that name.
     */
    public ReplyProxy post(String jsObjectName, String origin, boolean mainFrame, Object data) {
        InvocationHandler listener = listeners.get(jsObjectName);
        if (listener == null) return null;
        ReplyProxy reply = new ReplyProxy();
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener)
            .onPostMessage(view, SupportLibReflectionUtil.handlerFor(new Message(data)),
                Uri.parse(origin), mainFrame, SupportLibReflectionUtil.handlerFor(reply));
        return reply;
    }
}
