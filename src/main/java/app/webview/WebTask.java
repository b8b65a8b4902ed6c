/*
 * Runs one of two background jobs picked by the constructor. Mode 0 validates the page's request,
 * calls AuthClient.authorize and posts a JSON reply to the WebView thread through TaskRunner with
 * the stored ResultCallback. Mode 1 decodes Base64 data, writes it to the cache "shared" folder,
 * wraps it in a FileProvider URI and passes a ShareTask to the UI thread. Both modes reuse the
 * same Object fields and cast them back to what their own constructor stored.
 */
package app.webview;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.selvobex.studio.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import org.json.JSONObject;

import bridge.ResultCallback;
import support.TaskRunner;
import support.WebViewCallbackAdapter;

// mode 0：查询会员授权并把结果回传给页面；mode 1：把 Base64 数据写入缓存文件并分享
public final class WebTask implements Runnable {
    /**
     * In mode 0, payload is the request JSON, context a Context, extra the WebView and callback
     * the ResultCallback. In mode 1 they hold the adapter, file name, MIME type and title.
     */
    public final Object payload, callback, extra, context;
    public final String text;
    public final int mode;

    public WebTask(String id, JSONObject requestData, Context context, WebView webView, ResultCallback callback) {
        this.mode = 0;
        this.text = id;
        this.payload = requestData;
        this.context = context;
        this.extra = webView;
        this.callback = callback;
    }

    public WebTask(WebViewCallbackAdapter holder, String base64Data, String fileName, String mimeType, String title) {
        this.mode = 1;
        this.payload = holder;
        this.text = base64Data;
        this.context = fileName;
        this.extra = mimeType;
        this.callback = title;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                JSONObject requestData = (JSONObject) payload;
                Context appContext = (Context) context;
                JSONObject response = new JSONObject();
                try {
                    // Set first so that failure replies also name the action and id they answer.
                    response.put("action", "detailMembership").put("id", text);
                    String token = requestData.optString("websiteToken", "");
                    String userId = requestData.optString("userId", "");
                    // Tokens must be 8 to 16384 characters and userId 1 to 100 letters, digits, _
                    // or -. For example, a 7-character token yields AUTH_REQUIRED with no network
                    // call.
                    if (token.length() < 8 || token.length() > 16384 || !userId.matches("[a-zA-Z0-9_-]{1,100}")) {
                        throw new AuthException("AUTH_REQUIRED", null, null);
                    }
                    JSONObject result = AuthClient.authorize(appContext.getApplicationContext(), token, userId);
                    response.put("ok", true).put("membership", result.getJSONObject("membership"));
                    if (!result.isNull("membershipOffer"))
                        response.put("membershipOffer", result.getJSONObject("membershipOffer"));
                    if (!result.isNull("onboardingGift"))
                        response.put("onboardingGift", result.getJSONObject("onboardingGift"));
                } catch (Exception error) {
                    try {
                        // Any other exception, such as IOException or JSONException, reaches the
                        // page as NETWORK_ERROR.
                        AuthException e = error instanceof AuthException ? (AuthException) error
                                : new AuthException("NETWORK_ERROR", null, null);
                        response.put("ok", false).put("code", e.code);
                        if (e.membership != null) response.put("membership", e.membership);
                        if (e.membershipOffer != null) response.put("membershipOffer", e.membershipOffer);
                    } catch (Exception ignored) {
                        return;
                    }
                }
                ((WebView) extra).post(new TaskRunner((ResultCallback) callback, response, 1));
                break;
            default:
                MainActivity activity = (MainActivity) ((WebViewCallbackAdapter) payload).target;
                try {
                    // Whitespace is removed because the java.util.Base64 basic decoder rejects it;
                    // malformed data throws and ends in the toast.
                    byte[] bytes = Base64.getDecoder().decode(text.replaceAll("\\s", ""));
                    File parent = new File(activity.getCacheDir(), "shared");
                    // 目录不存在时尝试创建，并在失败时抛出异常
                    if (!parent.exists() && !parent.mkdirs()) {
                        throw new IOException("cache");
                    }
                    File file = new File(parent, MainActivity.sanitizeFileName((String) context));
                    // 使用 try-with-resources 确保流正确关闭
                    try (OutputStream output = new FileOutputStream(file)) {
                        output.write(bytes);
                    }
                    // getUriForFile throws unless a FileProvider with this authority covers the
                    // cache folder, which also leads to the toast.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
                    activity.runOnUiThread(new ShareTask((WebViewCallbackAdapter) payload, (String) extra, uri, (String) callback));
                } catch (Exception e) {
                    // Failures only show a toast; nothing is returned to the page.
                    activity.showToast("文件分享失败");
                }
        }
    }
}
