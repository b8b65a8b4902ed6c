/*
 * A page download waiting to be handed to DownloadManager: started at once, or queued in
 * MainActivity.pendingDownloads while the storage permission request is open. The file name is
 * kept as title, which startDownload uses for the notification and the destination.
 */
package app.webview;

// 待开始的下载
public final class PendingDownload {
    public final String url, userAgent, mimeType, title;

    public PendingDownload(String url, String userAgent, String mimeType, String title) {
        this.url = url;
        this.userAgent = userAgent;
        this.mimeType = mimeType;
        this.title = title;
    }
}
