/*
 * Only wraps a MainActivity reference in a final field.
 */
package app.webview;

import com.selvobex.studio.MainActivity;

// 持有 MainActivity 引用
public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
