/*
 * Whether the WebView provider lists a feature by name, such as "WEB_MESSAGE_LISTENER".
 */
package bridge;

import java.util.Arrays;

import compat.ProviderHolder;

public final class FeatureFlags {
    public static boolean isSupported(String feature) {
        return Arrays.asList(ProviderHolder.features).contains(feature);
    }
}
