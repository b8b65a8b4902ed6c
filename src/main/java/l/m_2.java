/*
 * A WebView provider feature, supported when the provider lists its name: a for array-buffer
 * message payloads, c for the web message listener.
 */
package l;

import bridge.FeatureFlags;

public final class m_2 {
    public static final m_2 a = new m_2("WEB_MESSAGE_ARRAY_BUFFER");
    public static final m_2 c = new m_2("WEB_MESSAGE_LISTENER");
    public final String name;

    public m_2(String name) {
        this.name = name;
    }

    public final boolean b() {
        return FeatureFlags.isSupported(name);
    }

    public final boolean isSupported() {
        return b();
    }
}
