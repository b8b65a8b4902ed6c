/*
 * One class fills several roles through a single Object target, which each method casts to the
 * type it needs: ProfileInstallReceiver for install results,
 * WebViewProviderFactoryBoundaryInterface for provider calls, MainActivity for file saves,
 * ActivityHolder for incoming web messages, or a port interface for port wrappers. A caller must
 * set target to match the methods it will call, since a mismatch throws ClassCastException.
 * Incoming page messages pass frame, origin, size and JSON checks before reaching
 * handleBridgeMessage or a detailMembership WebTask, and file saves either wait on a storage
 * permission request or go to a TaskRunner.
 */
package support;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.webkit.WebMessageCompat;

import app.webview.ActivityHolder;
import app.webview.AuthClient;
import app.webview.SaveRequest;
import app.webview.WebTask;

import bridge.ReplyProxyPeer;
import bridge.ReplyProxyPeerFactory;

import compat.ProviderFactory;
import compat.ProviderFeature;

import com.selvobex.studio.MainActivity;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebViewCallbackAdapter implements InstallCallback, WebMessageListenerBoundaryInterface, ProviderFactory {
    public Object target;
    public WebViewCallbackAdapter(Object result) {
        this.target = result;
    }
    @Override
    public void onDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public String[] getWebViewFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) this.target).getSupportedFeatures();
    }

    @Override
    public void onResult(int resultCode, Serializable arg) {
        String resultMsg = "";
        // Maps each known code to its name for logging; a code not listed, such as 9, leaves the
        // message empty.
        switch(resultCode) {
            case 1:
                resultMsg = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                resultMsg = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                resultMsg = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                resultMsg = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                resultMsg = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                resultMsg = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                resultMsg = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                resultMsg = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                resultMsg = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                resultMsg = "RESULT_DELETE_SKIP_FILE_SUCCESS";
        }

        // Codes 6, 7 and 8 are logged as errors with arg as the throwable, so for these codes arg
        // must be a Throwable or null; code 7 with an IOException logs RESULT_IO_EXCEPTION with
        // its stack trace.
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            Log.e("ProfileInstaller", resultMsg, (Throwable)arg);
        } else {
            Log.d("ProfileInstaller", resultMsg);
        }

        ((ProfileInstallReceiver)this.target).setResultCode(resultCode);
    }


    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webview) {
        WebViewProviderFactoryBoundaryInterface factory = (WebViewProviderFactoryBoundaryInterface)this.target;
        // The factory's raw result is cast to the interface by BoundaryInterfaceReflectionUtil;
        // getStatics follows the same pattern.
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebViewProviderBoundaryInterface.class, factory.createWebView(webview));
    }


    @Override
    public StaticsBoundaryInterface getStatics() {
        WebViewProviderFactoryBoundaryInterface factory = (WebViewProviderFactoryBoundaryInterface) this.target;
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(StaticsBoundaryInterface.class, factory.getStatics());
    }

    @Override
    public String[] getSupportedFeatures() {
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    public void saveFile(String filename, String mimeType, String base64Data) {
        MainActivity activity = (MainActivity) this.target;
        // Does nothing while the activity is not active; the request is dropped, not queued.
        if (!activity.active) return;

        // Reject missing data and data longer than 140,000,000 characters
        if (base64Data == null || base64Data.length() > 140_000_000) {
            activity.showToast("文件过大，请使用下载功能保存");
            return;
        }

        // Create single request object
        SaveRequest saveRequest = new SaveRequest(filename, mimeType, base64Data);
        // The one request object is either parked in pendingSaves or passed to a TaskRunner of
        // kind 2 on the activity's executor, where the Base64 decoding and writing happen.

        // Check storage permission if needed (Android 9 and below)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Only API 28 and below need WRITE_EXTERNAL_STORAGE here; newer versions go straight
            // to the executor.
            if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Add to pending queue
                activity.pendingSaves.add(saveRequest);

                // Request permission if not already pending
                if (!activity.storagePermissionPending) {
                    activity.storagePermissionPending = true;
                    activity.requestPermissions(
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MainActivity.STORAGE_PERMISSION_REQUEST);
                }
                // The request stays in pendingSaves; storagePermissionPending makes several saves
                // before a response ask for the permission, with request code 6103, only once.
                return;
            }
        }

        // Execute save operation in background thread
        activity.executor.execute(new TaskRunner(activity, saveRequest, 2));
    }

    @Override
    public void onPostMessage(WebView view, InvocationHandler messagePayloadHandler, Uri sourceOrigin, boolean isMainFrame, InvocationHandler jsReplyProxyHandler) {
        // The payload handler is wrapped as a message, whose port handlers are each wrapped and
        // stored in a new adapter with the port as its target.
        WebMessageBoundaryInterface message = BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageBoundaryInterface.class, messagePayloadHandler);
        InvocationHandler[] ports = message.getPorts();
        WebViewCallbackAdapter[] portAdapters = new WebViewCallbackAdapter[ports.length];

        for(int i = 0; i < ports.length; ++i) {
            InvocationHandler handler = ports[i];
            WebMessagePortBoundaryInterface port = BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessagePortBoundaryInterface.class, handler);
            WebViewCallbackAdapter adapter = new WebViewCallbackAdapter();
            adapter.target = port;
            portAdapters[i] = adapter;
        }

        WebMessageCompat webMessage = null;
        // When the provider supports array buffers, the typed payload is read, type 0 as a string
        // and type 1 as an array buffer, and any other type leaves webMessage null so the message
        // is ignored; otherwise the plain data string is used.
        if (ProviderFeature.WEB_MESSAGE_ARRAY_BUFFER.isSupported()) {
            WebMessagePayloadBoundaryInterface payload = BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessagePayloadBoundaryInterface.class, message.getMessagePayload());
            switch(payload.getType()) {
                case 0:
                    webMessage = new WebMessageCompat(payload.getAsString());
                    break;
                case 1:
                    webMessage = new WebMessageCompat(payload.getAsArrayBuffer());
            }
        } else {
            webMessage = new WebMessageCompat(message.getData());
        }

        if (webMessage != null) {
            JsReplyProxyBoundaryInterface replyProxy = BoundaryInterfaceReflectionUtil.castToSuppLibClass(JsReplyProxyBoundaryInterface.class, jsReplyProxyHandler);

            // getOrCreatePeer returns the peer for this reply proxy, creating it from a
            // ReplyProxyPeerFactory on first use; the resulting peer is passed to the
            // detailMembership WebTask.
            ReplyProxyPeer replyPeer = (ReplyProxyPeer)replyProxy.getOrCreatePeer(new ReplyProxyPeerFactory(replyProxy));

            ActivityHolder listener = (ActivityHolder)this.target;
            MainActivity activity = listener.activity;

            // Only main-frame messages from trusted origins are handled
            if (!isMainFrame) return;
            // Messages from subframes or from origins that MainActivity.isTrustedUrl rejects are
            // dropped without a reply.
            if (!MainActivity.isTrustedUrl(sourceOrigin)) return;

            // An array-buffer message has no text, so it counts as null here; a null text or one
            // longer than 145,000,000 characters is ignored before any JSON parsing.
            String data = webMessage.getType() == WebMessageCompat.TYPE_STRING ? webMessage.getData() : null;
            if (data == null || data.length() > 145000000) return;

            try {
                JSONObject object = new JSONObject(data);
                // Any action other than detailMembership, including a missing one that optString
                // turns into an empty string, goes to handleBridgeMessage; only detailMembership
                // also requires the WebView's current page URL to pass isTrustedPageUrl.
                if (!"detailMembership".equals(object.optString("action"))) {
                    activity.handleBridgeMessage(object);
                    return;
                }
                if (!MainActivity.isTrustedPageUrl(view.getUrl())) return;
            } catch (JSONException e) {
                // Text that is not a JSON object is dropped without notice.
                return;
            }

            JSONObject request;
            try {
                request = new JSONObject(webMessage.getData());
            } catch (Exception e) {
                return;
            }

            String id = request.optString("id");
            // The id must be 1 to 80 letters, digits, underscores or hyphens: abc_12 passes, while
            // an empty id, a missing one or one with a space starts no task.
            if (id.matches("[a-zA-Z0-9_-]{1,80}")) {
                AuthClient.executor.execute(new WebTask(id, request, activity, view, replyPeer));
            }
        }
    }

    /**
     * Resolves a MIME type from a file name: first the platform's name-based guess, then a
     * lowercased extension table, and text/plain when both fail or the name is null.
     */
    public static String guessMimeType(String fileName) {
        String mimeType = null;
        if (fileName != null) {
            mimeType = java.net.URLConnection.guessContentTypeFromName(fileName);
            if (mimeType == null) {
                // The extension is the text after the last dot, so archive.tar.gz gives gz and
                // application/gzip, Photo.WEBP gives image/webp, and a name ending in a dot gives
                // an empty extension that falls to text/plain.
                int dot = fileName.lastIndexOf('.');
                if (dot != -1) {
                    String ext = fileName.substring(dot + 1).toLowerCase();
                    mimeType = switch (ext) {
                        case "png"  -> "image/png";
                        case "apng"  -> "image/apng";
                        case "svg" , "svgz" -> "image/svg+xml";
                        case "jpg" , "jpeg", "jfif", "pjpeg", "pjp" -> "image/jpeg";
                        case "gif"  -> "image/gif";
                        case "webp"  -> "image/webp";
                        case "tif", "tiff"  -> "image/tiff";
                        case "ico"  -> "image/x-icon";
                        case "bmp"  -> "image/bmp";
                        case "pdf"  -> "application/pdf";
                        case "json"  -> "application/json";
                        case "html", "htm", "shtm", "shtml", "ehtml"  -> "text/html";
                        case "xht", "xhtm", "xhtml"  -> "application/xhtml+xml";
                        case "mht", "mhtml"  -> "multipart/related";
                        case "m4a"  -> "audio/x-m4a";
                        case "mp3"  -> "audio/mpeg";
                        case "wav"  -> "audio/wav";
                        case "ogg", "oga", "opus"  -> "audio/ogg";
                        case "flac"  -> "audio/flac";
                        case "mp4", "m4v"  -> "video/mp4";
                        case "webm"  -> "video/webm";
                        case "ogv", "ogm"  -> "video/ogg";
                        case "mpg", "mpeg"  -> "video/mpeg";
                        case "xml"  -> "text/xml";
                        case "zip"  -> "application/zip";
                        case "gz", "tgz"  -> "application/gzip";
                        case "woff"  -> "application/font-woff";
                        case "wasm"  -> "application/wasm";
                        case "css"  -> "text/css";
                        case "js", "mjs"  -> "text/javascript";
                        default  -> null;
                    };
                }
            }
        }
        // Names with no dot, unknown extensions and null names all end here as text/plain.
        return mimeType != null ? mimeType : "text/plain";
    }

    /**
     * Leaves target null; callers must assign it before any method that casts it.
     */
    public WebViewCallbackAdapter() {
    }
}
