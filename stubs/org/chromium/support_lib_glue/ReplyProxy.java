/*
 * STAND-IN reply proxy of one page message (see SupportLibReflectionUtil): keeps the replies that
 * the app posts back to the page, and the app's peer object for it.
 */
package org.chromium.support_lib_glue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReplyProxy {
    public final List<String> replies = new CopyOnWriteArrayList<>();
    private Object peer;

    public void postMessage(String message) {
        replies.add(message);
    }

    public synchronized Object getOrCreatePeer(Callable<Object> creator) throws Exception {
        if (peer == null) peer = creator.call();
        return peer;
    }
}
