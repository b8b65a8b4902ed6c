/*
 * A WebView provider feature, supported when the provider lists its name.
 */
package compat;

import bridge.FeatureFlags;

public final class ProviderFeature {
    public static final ProviderFeature WEB_MESSAGE_ARRAY_BUFFER = new ProviderFeature("WEB_MESSAGE_ARRAY_BUFFER");
    public static final ProviderFeature WEB_MESSAGE_LISTENER = new ProviderFeature("WEB_MESSAGE_LISTENER");
    public final String name;

    public ProviderFeature(String name) {
        this.name = name;
    }

    public final boolean isSupported() {
        return FeatureFlags.isSupported(name);
    }
}
