/*
 * STAND-IN page message (see SupportLibReflectionUtil): a String or an array buffer, with no ports;
 * it serves as its own payload.
 */
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;

public final class Message {
    private final Object data;

    public Message(Object data) {
        this.data = data;
    }

    public String getData() {
        return data instanceof String ? (String) data : null;
    }

    public InvocationHandler[] getPorts() {
        return new InvocationHandler[0];
    }

    public InvocationHandler getMessagePayload() {
        return SupportLibReflectionUtil.handlerFor(this);
    }

    public int getType() {
        return data instanceof byte[] ? 1 : 0;
    }

    public String getAsString() {
        return getData();
    }

    public byte[] getAsArrayBuffer() {
        return (byte[]) data;
    }
}
