/*
 * Makes the peer of a reply proxy on its first use, for JsReplyProxyBoundaryInterface.getOrCreatePeer.
 */
package bridge;

import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class ReplyProxyPeerFactory implements Callable<Object> {
    public final JsReplyProxyBoundaryInterface proxy;

    public ReplyProxyPeerFactory(JsReplyProxyBoundaryInterface proxy) {
        this.proxy = proxy;
    }

    @Override
    public Object call() {
        return new ReplyProxyPeer(proxy);
    }
}
