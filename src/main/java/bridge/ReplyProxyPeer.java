/*
 * The app's peer of a page's reply proxy: proxy is what TaskRunner kind 1 posts the reply through.
 */
package bridge;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class ReplyProxyPeer extends ResultCallback {
    public final JsReplyProxyBoundaryInterface proxy;

    public ReplyProxyPeer(JsReplyProxyBoundaryInterface proxy) {
        this.proxy = proxy;
    }
}
