/*
 * Chrome client that hands page permission requests to a TaskRunner on the UI thread and turns
 * file-input requests into either a camera launch or a file picker. The pending ValueCallback is
 * stored on the activity, which allows only one chooser at a time.
 */
package app.webview;

import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.selvobex.studio.MainActivity;

import support.TaskRunner;

// 处理网页的权限请求与文件选择
public final class BridgeChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public BridgeChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        activity.runOnUiThread(new TaskRunner(this, request, 5));
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback callback, WebChromeClient.FileChooserParams params) {
        // Requests from an untrusted page, or made while another chooser is pending, get null at
        // once; returning true tells WebView the callback is handled.
        if (!activity.active || activity.filePathCallback != null) {
            callback.onReceiveValue(null);
            return true;
        }
        activity.filePathCallback = callback;
        activity.fileChooserParams = params;
        if (params.isCaptureEnabled()) {
            String[] acceptTypes = params.getAcceptTypes();
            boolean isImageCapture = false;
            if (acceptTypes == null || acceptTypes.length == 0) {
                isImageCapture = true;
            } else {
                for (String type : MainActivity.parseAcceptTypes(acceptTypes)) {
                    if (type.startsWith("image/") || "*/*".equals(type)) {
                        isImageCapture = true;
                        break;
                    }
                }
            }
            if (isImageCapture) {
                activity.launchCamera();
            } else {
                // 不接受图片类型时使用文件选择器
                activity.openFileChooser(params);
            }
        } else {
            activity.openFileChooser(params);
        }
        return true;
    }
}
