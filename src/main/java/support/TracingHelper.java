/*
 * Only builds and discards a TracingConfig.Builder; TracingConfig needs API level 28.
 */
package support;

import android.webkit.TracingConfig;

public abstract class TracingHelper {
    public static void createTracingConfig() {
        new TracingConfig.Builder();
    }
}
