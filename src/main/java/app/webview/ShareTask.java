/*
 * Runs one of three UI-thread actions chosen by mode: queue or start a download, send plain text
 * through the share chooser, or share a file URI with read permission. The four-argument
 * constructor always means file sharing, while the five-argument one takes its mode from the
 * caller. The value field holds a Uri in file mode and a String otherwise, and each branch casts
 * it to match.
 */
package app.webview;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.selvobex.studio.MainActivity;

import support.WebViewCallbackAdapter;

// mode 0：开始下载；mode 1：分享文本；mode 2：分享文件
public final class ShareTask implements Runnable {
    public final WebViewCallbackAdapter holder;
    public final String content, extra;
    public final Object value;
    public final int mode;

    public ShareTask(WebViewCallbackAdapter holder, String content, Uri uri, String title) {
        this.mode = 2;
        this.holder = holder;
        this.content = content;
        this.value = uri;
        this.extra = title;
    }

    public ShareTask(WebViewCallbackAdapter holder, String url, String title, String text, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.content = url;
        this.extra = title;
        this.value = text;
    }

    /**
     * Lets text sharing join a null URL or title without printing "null".
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity activity = (MainActivity) holder.target;
                String userAgent = activity.webView.getSettings().getUserAgentString();
                PendingDownload task = new PendingDownload(content, userAgent, extra, (String) value);

                // On API 28 and below without write permission, the task is queued, and only the
                // first queued download requests permission while later ones wait on it, with
                // request code 6103 as DownloadHandler.
                if (Build.VERSION.SDK_INT <= 28 &&
                        activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    activity.pendingDownloads.add(task);
                    if (!activity.storagePermissionPending) {
                        activity.storagePermissionPending = true;
                        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.STORAGE_PERMISSION_REQUEST);
                    }
                } else {
                    activity.startDownload(task);
                }
                break;
            case 1:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // URL and title are joined by a newline and trimmed; a null URL with title "T"
                // shares just "T".
                shareIntent.putExtra(Intent.EXTRA_TEXT, (nullToEmpty(content) + "\n" + nullToEmpty(extra)).trim());
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, value == null ? "NOVAPP" : (String) value);
                Intent chooser = Intent.createChooser(shareIntent, "分享");
                ((MainActivity) holder.target).startActivity(chooser);
                break;
            default:
                Intent fileShareIntent = new Intent(Intent.ACTION_SEND);
                // Falls back to the generic binary type when the MIME type is blank.
                String mimeType = MainActivity.isNotBlank(content) ? content : "application/octet-stream";
                fileShareIntent.setType(mimeType);
                fileShareIntent.putExtra(Intent.EXTRA_STREAM, (Uri) value);
                // The read grant lets the receiving app open the FileProvider URI.
                fileShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String chooserTitle = extra == null ? "分享" : extra;
                Intent fileChooser = Intent.createChooser(fileShareIntent, chooserTitle);
                ((MainActivity) holder.target).startActivity(fileChooser);
        }
    }
}
