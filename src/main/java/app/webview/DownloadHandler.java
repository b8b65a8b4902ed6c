/*
 * Receives downloads started by pages while the activity's active flag is set. https URLs become
 * PendingDownloads that start at once or wait for storage permission. Blob URLs exist only inside
 * the page, so script is injected to fetch the blob and pass it, with a generated name and its
 * type, to the page's saveFile bridge. Other schemes are ignored.
 */
package app.webview;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.selvobex.studio.MainActivity;

import org.json.JSONObject;

// 处理网页中的 https 与 blob 下载
public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (!activity.active) return;
        if (url != null && url.startsWith("https://")) {
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            PendingDownload task = new PendingDownload(url, userAgent, mimetype, fileName);
            if (needsStoragePermission(activity, task)) {
                return;
            }
            activity.startDownload(task);
        } else if (url != null && url.startsWith("blob:")) {
            // The URL is JSON-quoted before it enters the script. The extension comes from the
            // blob's MIME subtype: image/jpeg gives .jpg, and an empty type gives .bin.
            String script = "fetch(" + JSONObject.quote(url) + ").then(r=>r.blob()).then(b=>window.topideaMobile.saveFile(b,'NOVAPP-'+Date.now()+'.'+((b.type.split('/')[1]||'bin').replace('jpeg','jpg')),b.type))";
            activity.webView.evaluateJavascript(script, null);
        }
    }
    private static boolean needsStoragePermission(MainActivity activity, PendingDownload task) {
        // Android 9 及以下需要 WRITE_EXTERNAL_STORAGE 权限，未授权时先排队并申请
        if (Build.VERSION.SDK_INT <= 28) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.pendingDownloads.add(task);
                if (!activity.storagePermissionPending) {
                    activity.storagePermissionPending = true;
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.STORAGE_PERMISSION_REQUEST);
                }
                // True means the task was queued and the caller must not start it now.
                return true;
            }
        }
        return false;
    }
}
