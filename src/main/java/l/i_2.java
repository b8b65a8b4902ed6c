/*
 * The app's peer of a page's reply proxy: a holds the proxy that TaskRunner kind 1 posts the
 * reply through.
 */
package l;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

import bridge.ResultCallback;

public final class i_2 extends ResultCallback {
    public final JsReplyProxyBoundaryInterface a;

    public i_2(JsReplyProxyBoundaryInterface a) {
        this.a = a;
    }
}
