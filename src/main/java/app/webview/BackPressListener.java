/*
 * Dialog button handler that forwards any click to the activity's onBackPressed, whichever button
 * was pressed.
 */
package app.webview;

import android.content.DialogInterface;

import com.selvobex.studio.MainActivity;

// 对话框监听器，点击后执行返回操作
public final class BackPressListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public BackPressListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.onBackPressed();
    }
}
