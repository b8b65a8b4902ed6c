/*
 * Performs one of several small jobs chosen by kind, with first and second holding that job's
 * inputs: 0 schedules delayed initialization, 1 posts a JSON reply, 2 decodes and saves a file, 3
 * shows a toast, 4 opens an external URL, and any other value answers a WebView permission
 * request. Each kind must get matching objects, since a mismatch throws ClassCastException when
 * run; the arrow cases never fall through.
 */
package support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.webview.BridgeChromeClient;
import app.webview.SaveRequest;

import bridge.ReplyProxyPeer;

import compat.ProviderFeature;

import com.selvobex.studio.MainActivity;

import java.util.Base64;
import java.util.Random;

import org.json.JSONObject;

public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;


    public TaskRunner(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }


    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                // first must be a non-null ProfileInstallerInitializer or the cast and getClass
                // call below throw; second is the Context passed on.
                Handler handler;
                ((ProfileInstallerInitializer)first).getClass();
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = Handler.createAsync(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());
                }
                // nextInt(1000) gives 0 to 999, so the mode-0 DelayedInitTask runs on the main
                // looper between 5000 and 5999 ms later.
                int delay = 5000 + new Random().nextInt(1000);
                handler.postDelayed(new DelayedInitTask((Context)second, 0), delay);
            }
            case 1 -> {
                ReplyProxyPeer callback = (ReplyProxyPeer)first;
                JSONObject response = (JSONObject)second;

                try {
                    String message = response.toString();
                    // When the listener feature is unsupported, the thrown exception is caught
                    // along with any runtime error from postMessage, so the reply is dropped
                    // without notice.
                    if (!ProviderFeature.WEB_MESSAGE_LISTENER.isSupported())
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    callback.proxy.postMessage(message);
                } catch (RuntimeException e) {
                }
            }
            case 2 -> {
                MainActivity activity = (MainActivity)first;
                SaveRequest request = (SaveRequest)second;

                try {
                    String mimeType = request.mimeType;

                    // Whitespace such as line breaks is stripped because the basic Base64 decoder
                    // rejects characters outside its alphabet; other invalid input throws and
                    // shows the failure toast.
                    byte[] fileBytes = Base64.getDecoder().decode(request.data.replaceAll("\\s", ""));

                    activity.saveBytes(fileBytes, request.fileName, mimeType);

                    // The success toast differs for image MIME types and other files.
                    activity.showToast(MainActivity.isImageMime(mimeType) ?
                            "图片已保存到相册" : "已保存到下载目录");

                } catch (Exception e) {
                    activity.showToast("文件保存失败");
                }
            }
            case 3 -> {
                MainActivity activity = (MainActivity)first;
                String message = (String)second;
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
            case 4 -> MainActivity.openExternalUrl((MainActivity) ((WebViewCallbackAdapter)first).target, (String)second);
            default -> {
                BridgeChromeClient client = (BridgeChromeClient)first;
                PermissionRequest request = (PermissionRequest)second;
                // allCameraRequest holds only for a non-empty list made solely of video capture:
                // [VIDEO_CAPTURE] passes, while [VIDEO_CAPTURE, AUDIO_CAPTURE] or an empty list
                // fails.
                boolean allCameraRequest = request.getResources().length > 0;
                for (String resource : request.getResources()) {
                    if (!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                        allCameraRequest = false;
                        break;
                    }
                }

                // Granting needs an active activity, an origin accepted by isTrustedUrl, a
                // camera-only request and the app's CAMERA permission; every other path denies.
                if (client.activity.active && MainActivity.isTrustedUrl(request.getOrigin()) && allCameraRequest) {
                    if (client.activity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    } else {
                        // Without the app permission this request is denied and CAMERA is asked
                        // for with code 6102, so the page has to request again once it is granted.
                        request.deny();
                        client.activity.requestPermissions(new String[]{"android.permission.CAMERA"}, MainActivity.CAMERA_PERMISSION_REQUEST);
                    }
                } else {
                    request.deny();
                }
            }
        }
    }
}
