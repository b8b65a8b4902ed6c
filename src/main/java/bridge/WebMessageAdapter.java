/*
 * The InvocationHandler that the provider gets for a web message listener: each call the provider
 * makes through its boundary interface goes to the method of the same name on the listener.
 */
package bridge;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class WebMessageAdapter implements InvocationHandler {
    public final InvocationHandler listener;

    public WebMessageAdapter(Object listener) {
        this.listener = BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(listener);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return listener.invoke(proxy, method, args);
    }
}
