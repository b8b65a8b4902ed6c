/*
 * A page's saveBase64 request: the file name and MIME type it gave and its base64 data, decoded
 * and saved by TaskRunner kind 2, or queued in MainActivity.pendingSaves while the storage
 * permission request is open.
 */
package app.webview;

// 待保存的文件
public final class SaveRequest {
    public final String fileName, mimeType, data;

    public SaveRequest(String fileName, String mimeType, String data) {
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.data = data;
    }
}
