/*
 * Dialog button handler that loads the stored URI in the activity's WebView. The button index is
 * ignored, so any button it is attached to triggers the load.
 */
package app.webview;

import android.content.DialogInterface;
import android.net.Uri;

import com.selvobex.studio.MainActivity;

// 对话框确认后在 WebView 中重新加载地址
public final class OpenUrlListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final Uri uri;

    public OpenUrlListener(MainActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.webView.loadUrl(uri.toString());
    }
}
