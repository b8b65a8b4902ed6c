/*
 * Makes the peer of a reply proxy on its first use, for JsReplyProxyBoundaryInterface.getOrCreatePeer.
 */
package l;

import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class h_2 implements Callable<Object> {
    public final JsReplyProxyBoundaryInterface proxy;

    public h_2(JsReplyProxyBoundaryInterface proxy) {
        this.proxy = proxy;
    }

    @Override
    public Object call() {
        return new i_2(proxy);
    }
}
