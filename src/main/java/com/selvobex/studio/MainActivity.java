/*
 * Hosts a single full-screen WebView that shows a storefront detail page and links the page's
 * JavaScript to native actions such as login navigation, downloads, sharing, saving files, camera
 * capture and file picking. onCreate builds the view and WebView settings, registers a web message
 * listener for allowed origins, and then loads the detail page unless saved state can be restored.
 * Bridge messages arrive in handleBridgeMessage and are passed on to UI-thread tasks or to the
 * single-thread executor. The file chooser and camera share one request code and the
 * filePathCallback, fileChooserParams and cameraImageUri fields, which are cleared once the
 * WebView has been answered. Downloads and saves that wait on storage permission are queued in
 * pendingDownloads and pendingSaves and replayed when the permission result arrives.
 */
package com.selvobex.studio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Choreographer;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.profileinstaller.ProfileInstallerInitializer;

import support.FrameCallbackAdapter;
import support.WebViewCallbackAdapter;
import support.TaskRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import assets.AssetLoader;
import assets.AssetHandler;
import assets.AssetRoute;

import compat.SdkFeatures;
import compat.ProviderHolder;

import app.webview.ActivityHolder;
import app.webview.AssetResponder;
import app.webview.BackClickListener;
import app.webview.BackPressListener;
import app.webview.BridgeChromeClient;
import app.webview.BridgeWebViewClient;
import app.webview.DownloadHandler;
import app.webview.OpenUrlListener;
import app.webview.PendingDownload;
import app.webview.SaveRequest;
import app.webview.ShareTask;
import app.webview.WebTask;

import detail.DetailPair;

import bridge.FeatureFlags;
import bridge.WebMessageAdapter;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * One request code serves both the document picker and the camera capture, so onActivityResult
     * handles both results in the same branch.
     */
    private static final int FILE_REQUEST = 6101;
    public static final int CAMERA_PERMISSION_REQUEST = 6102;
    public static final int STORAGE_PERMISSION_REQUEST = 6103;
    /**
     * Compared against the character length of the base64 string in shareBase64, not against the
     * decoded byte count.
     */
    private static final long MAX_BASE64_SHARE_BYTES = 140_000_000L;
    /**
     * Caps how many URIs from a multi-select result are passed back to the page; further items are
     * dropped.
     */
    private static final int MAX_SELECTED_FILES = 20;

    /**
     * Pending WebView file-chooser callback. It must receive exactly one value, a URI array or
     * null, and is set to null after that so it is never answered twice.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * Set only while a camera capture is in progress. It is used as the result when the camera
     * returns RESULT_OK with no data of its own.
     */
    public Uri cameraImageUri;
    public WebView webView;
    public Button detailBackButton;
    public WebViewCallbackAdapter assetRoutes;
    public String bridgeScript;
    /**
     * Downloads queued while the storage permission request is open; they are replayed or dropped
     * in onRequestPermissionsResult.
     */
    public final ArrayList<PendingDownload> pendingDownloads = new ArrayList<>();
    public final ArrayList<SaveRequest> pendingSaves = new ArrayList<>();
    /**
     * A single thread, so base64 share and save tasks run one at a time in submission order;
     * shutdownNow in onDestroy interrupts them.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Read by handleBridgeMessage, which may run off the UI thread, so it is volatile; while it is
     * false every bridge message is ignored.
     */
    public volatile boolean active;
    public AlertDialog errorDialog;
    /**
     * Storage-request state, cleared when the permission result arrives.
     */
    public boolean storagePermissionPending;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(17, 24, 39));
        getWindow().setNavigationBarColor(Color.rgb(17, 24, 39));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        detailBackButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
        // Hidden at first; its click is handled by BackClickListener.
        detailBackButton.setText("‹  返回商品详情页");
        detailBackButton.setOnClickListener(new BackClickListener(this));
        detailBackButton.setVisibility(View.GONE);
        root.addView(detailBackButton);
        webView = new WebView(this);
        // A height of 0 with weight 1 lets the WebView fill the space the back button leaves.
        root.addView(webView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        AssetLoader assets = new AssetLoader();
        WebViewCallbackAdapter activityRef = new WebViewCallbackAdapter();
        activityRef.target = this;
        assets.helper = activityRef;
        ArrayList<DetailPair> pairs = new ArrayList<>();
        AssetResponder responder = new AssetResponder(assets);
        pairs.add(new DetailPair(responder));
        ArrayList<AssetRoute> routes = new ArrayList<>();
        // Each DetailPair becomes an AssetRoute that wraps its responder, and the routes feed
        // assetRoutes.
        for (DetailPair pair : pairs) {
            String path = (String) pair.prefix;
            AssetHandler handler = (AssetHandler) pair.value;
            routes.add(new AssetRoute("storefront.example", path, false, handler));
        }
        assetRoutes = new WebViewCallbackAdapter(routes);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // File URLs are blocked while content URIs stay allowed, so pages can still read the
        // content URIs that the chooser and camera return.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends an app marker to the default user agent so the server can tell in-app requests
        // apart from ordinary browser requests.
        settings.setUserAgentString(settings.getUserAgentString() + " SHOPAPP-Android/0.8.41");
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setBackgroundColor(Color.rgb(15, 20, 32));
        // The listener is added only when the feature flag reports support. The origin set allows
        // the main host, any of its subdomains and the sign-in host, all over https only.
        if (FeatureFlags.isSupported("WEB_MESSAGE_LISTENER")) {
            HashSet<String> allowedOrigins = new HashSet<>(Arrays.asList(
                "https://storefront.example",
                "https://*.storefront.example",
                "https://signin.example"));
            ActivityHolder listener = new ActivityHolder(this);
            if (!SdkFeatures.messageListener.isSupported()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            WebViewProviderBoundaryInterface provider = ProviderHolder.factory.createWebView(webView);
            String[] origins = allowedOrigins.toArray(new String[0]);
            WebViewCallbackAdapter listenerRef = new WebViewCallbackAdapter();
            listenerRef.target = listener;
            // The JavaScript object name given here must match the one removed in onDestroy,
            // otherwise the listener is not detached.
            provider.addWebMessageListener("SelvobexAndroid", origins, new WebMessageAdapter(listenerRef));
        }
        webView.setWebViewClient(new BridgeWebViewClient(this));
        webView.setWebChromeClient(new BridgeChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));
        // The bridge script is read whole from the app assets. Any IO failure leaves bridgeScript
        // empty rather than stopping startup.
        String rawScript = "";
        try (InputStream input = getAssets().open("mobile-bridge.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) >= 0) output.write(buffer, 0, length);
            rawScript = output.toString(StandardCharsets.UTF_8.name());
        } catch (IOException ignored) {
            rawScript = "";
        }
        bridgeScript = rawScript;
        // Loads the detail page fresh unless the saved bundle carries the workspace flag and
        // restoreState brings back a history; a null result from restoreState also falls through
        // to loading.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("detailWorkspace")
            || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl("https://storefront.example/__app_android_detail__/index.html");
        }
        // After the first frame, the baseline profile is written in the background.
        Choreographer.getInstance().postFrameCallback(new FrameCallbackAdapter(
            new TaskRunner(new ProfileInstallerInitializer(), getApplicationContext(), 0)));
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        // Sets the flag that onCreate checks before restoring WebView history.
        outState.putBoolean("detailWorkspace", true);
        if (webView != null) webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    public static boolean isDetailPage(String url) {
        if (url == null) return false;
        Uri parsed = Uri.parse(url);
        return "https".equals(parsed.getScheme())
            && "storefront.example".equals(parsed.getHost())
            && parsed.getPort() == -1
            && parsed.getUserInfo() == null
            && "/__app_android_detail__/index.html".equals(parsed.getPath());
    }

    @Override public final void onBackPressed() {
        // On the detail page, back always leaves the activity. On other pages it steps back
        // through WebView history while there is one.
        if (webView != null && !isDetailPage(webView.getUrl()) && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    /**
     * Result order: several items from clip data (at most MAX_SELECTED_FILES), then a single data
     * URI, then the camera output URI, since a capture with EXTRA_OUTPUT can return no data. A
     * cancel or any other result code sends null.
     */
    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FILE_REQUEST) return;
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (data != null && data.getClipData() != null) {
                int count = Math.min(data.getClipData().getItemCount(), MAX_SELECTED_FILES);
                results = new Uri[count];
                for (int index = 0; index < count; index++) results[index] = data.getClipData().getItemAt(index).getUri();
            } else if (data != null && data.getData() != null) {
                results = new Uri[] { data.getData() };
            } else if (cameraImageUri != null) {
                results = new Uri[] { cameraImageUri };
            }
        }
        if (filePathCallback != null) filePathCallback.onReceiveValue(results);
        // The chooser state is cleared on every FILE_REQUEST result so a later chooser starts
        // clean.
        filePathCallback = null;
        fileChooserParams = null;
        cameraImageUri = null;
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera branch runs only while a chooser is still waiting. When the permission is
        // granted, launchCamera now passes its own permission check; when it is denied, the user
        // gets the document picker with the same params instead.
        if (requestCode == CAMERA_PERMISSION_REQUEST && filePathCallback != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) launchCamera();
            else {
                showToast("没有相机权限，可以从手机选择图片");
                openFileChooser(fileChooserParams);
            }
        } else if (requestCode == STORAGE_PERMISSION_REQUEST) {
            boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Cleared before the replay so that a new request can be raised. Both queues are
            // emptied whether or not the permission was granted, so denied items are dropped, not
            // retried.
            storagePermissionPending = false;
            if (granted) {
                for (PendingDownload download : pendingDownloads) startDownload(download);
                // Saves go to the background executor; downloads are handed to DownloadManager
                // right here.
                for (SaveRequest save : pendingSaves) executor.execute(new TaskRunner(this, save, 2));
            } else showToast("未获得保存权限");
            pendingDownloads.clear();
            pendingSaves.clear();
        }
    }

    @Override public final void onDestroy() {
        // Sends null to a chooser that is still open so the page is not left waiting after the
        // activity is gone.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        if (webView != null) {
            if (FeatureFlags.isSupported("WEB_MESSAGE_LISTENER")) {
                if (!SdkFeatures.messageListener.isSupported()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                // The listener is removed before webView.destroy(), while the provider for that
                // view can still be reached.
                ProviderHolder.factory.createWebView(webView).removeWebMessageListener("SelvobexAndroid");
            }
            webView.destroy();
        }
        // shutdownNow also interrupts a running share or save task and drops any that are queued.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Dispatches on the "action" field; a missing field becomes "" and matches nothing. Any
     * exception, such as a null webView or a failing task, is swallowed so a bad message cannot
     * crash the activity.
     */
    public final void handleBridgeMessage(JSONObject message) {
        if (!active) return;
        try {
            String action = message.optString("action", "");
            WebViewCallbackAdapter owner = new WebViewCallbackAdapter(this);
            // The three navigation actions take effect only while the detail page is showing, so
            // they cannot redirect other pages.
            if ("openLogin".equals(action)) {
                if (isDetailPage(webView.getUrl())) webView.loadUrl("https://storefront.example/m/?app=android#/denglu");
                return;
            }
            if ("openRecharge".equals(action)) {
                if (isDetailPage(webView.getUrl())) webView.loadUrl("https://storefront.example/m/?app=android&lk_zhifu=1#/zhanghu");
                return;
            }
            if ("openAccount".equals(action)) {
                if (isDetailPage(webView.getUrl())) webView.loadUrl("https://storefront.example/m/?app=android#/zhanghu");
                return;
            }
            if ("openExternal".equals(action)) {
                String url = message.optString("url", "");
                if (active) runOnUiThread(new TaskRunner(owner, url, 4));
                return;
            }
            if ("download".equals(action)) {
                String url = message.optString("url", "");
                String fileName = message.optString("fileName", "");
                String mimeType = message.optString("mimeType", "");
                if (!active) return;
                // Only https URLs are downloaded. A name sent by the page is sanitized; otherwise
                // URLUtil guesses one from the URL and MIME type.
                if (url != null && url.startsWith("https://")) {
                    String target = isNotBlank(fileName) ? sanitizeFileName(fileName)
                        : URLUtil.guessFileName(url, null, mimeType);
                    runOnUiThread(new ShareTask(owner, url, mimeType, target, 0));
                }
                return;
            }
            if ("shareText".equals(action)) {
                String title = message.optString("title", "SHOPAPP");
                String text = message.optString("text", "");
                String path = message.optString("url", "");
                if (!active) return;
                runOnUiThread(new ShareTask(owner, text, path, title, 1));
                return;
            }
            if ("shareBase64".equals(action)) {
                String fileName = message.optString("fileName", "");
                String mimeType = message.optString("mimeType", "");
                String value = message.optString("value", "");
                String title = message.optString("title", "SHOPAPP");
                if (!active) return;
                // Values that are too long are refused with a toast before any decoding starts.
                if (value == null || value.length() > MAX_BASE64_SHARE_BYTES) {
                    showToast("文件过大，请先保存后分享");
                    return;
                }
                // Decoding and sharing run on the background executor, away from the UI thread.
                executor.execute(new WebTask(owner, value, fileName, mimeType, title));
            } else if ("saveBase64".equals(action)) {
                owner.saveFile(
                    message.optString("fileName", ""),
                    message.optString("mimeType", ""),
                    message.optString("value", ""));
            }
        } catch (Exception ignored) {
        }
    }

    public final void openFileChooser(WebChromeClient.FileChooserParams params) {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        ArrayList<String> types = parseAcceptTypes(params == null ? null : params.getAcceptTypes());
        String primaryType;
        // parseAcceptTypes never returns an empty list, so reading index 0 here cannot go out of
        // bounds.
        if (types.size() == 1) primaryType = types.get(0);
        else {
            String group = types.get(0).split("/", 2)[0];
            boolean sameGroup = true;
            // Every type must start with the first type's group followed by "/" for the narrower
            // group wildcard to be used.
            for (String type : types) sameGroup = sameGroup && type.startsWith(group + "/");
            primaryType = sameGroup ? group + "/*" : "*/*";
        }
        picker.setType(primaryType);
        if (types.size() > 1) picker.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
            params != null && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        Intent chooser = Intent.createChooser(picker, "选择图片");
        try {
            startActivityForResult(chooser, FILE_REQUEST);
        } catch (ActivityNotFoundException error) {
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            fileChooserParams = null;
            cameraImageUri = null;
            showToast("未找到可选择图片的应用");
        }
    }

    /**
     * Asks for the camera permission first and returns; onRequestPermissionsResult calls back in
     * once the user answers.
     */
    public final void launchCamera() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
            return;
        }
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (camera.resolveActivity(getPackageManager()) != null) {
            try {
                File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (dir != null && (dir.exists() || dir.mkdirs())) {
                    // The temp file goes in the app's own pictures directory, and FileProvider
                    // turns it into a content URI under the package name plus ".files".
                    File image = File.createTempFile("SHOPAPP-" + timestampName() + '-', ".jpg", dir);
                    cameraImageUri = FileProvider.getUriForFile(
                        this, getPackageName() + ".files", image);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    // The clip data and read/write grant flags let the camera app write to the
                    // content URI.
                    camera.setClipData(ClipData.newRawUri("SHOPAPP", cameraImageUri));
                    camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    camera = null;
                }
            } catch (IOException error) {
                camera = null;
                cameraImageUri = null;
            }
        } else {
            camera = null;
        }
        // Every failure path (no camera app, no directory, IO error, a launch exception) ends at
        // the toast and the document picker, so filePathCallback still gets an answer.
        try {
            if (camera != null) {
                startActivityForResult(camera, FILE_REQUEST);
                return;
            }
        } catch (ActivityNotFoundException | SecurityException error) {
            cameraImageUri = null;
        }
        showToast("相机暂不可用，请选择已有图片");
        openFileChooser(fileChooserParams);
    }

    public final void startDownload(PendingDownload pendingDownload) {
        try {
            String url = pendingDownload.url;
            // The pending download's title is used as the file name, both for the notification and
            // for the destination.
            String fileName = pendingDownload.title;
            String mimeType = pendingDownload.mimeType;
            Uri source = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(source);
            request.setTitle(fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Image MIME types are saved under Pictures and everything else under Downloads,
            // always in an app subfolder and with a sanitized name.
            request.setDestinationInExternalPublicDir(
                isImageMime(mimeType) ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS,
                "SHOPAPP/" + sanitizeFileName(fileName));
            if (isNotBlank(mimeType)) request.setMimeType(mimeType);
            if (isImageMime(mimeType)) request.allowScanningByMediaScanner();
            String userAgent = pendingDownload.userAgent;
            if (userAgent != null) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            String cookie = CookieManager.getInstance().getCookie(url);
            // The WebView's cookies are sent only to hosts that isTrustedUrl accepts, so session
            // cookies are never attached to other origins.
            if (isNotBlank(cookie) && isTrustedUrl(Uri.parse(url))) request.addRequestHeader("Cookie", cookie);
            ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            showToast("已开始下载");
        } catch (Exception error) {
            showToast("下载未开始，请稍后重试");
        }
    }

    /**
     * With no name given, a timestamped name is built from the MIME type's extension, or ".bin"
     * when the type is unknown, and the name is then sanitized.
     */
    public final void saveBytes(byte[] data, String fileName, String mimeType) throws IOException {
        if (!isNotBlank(fileName)) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            fileName = "SHOPAPP-" + timestampName() + (extension == null ? ".bin" : "." + extension);
        }
        String safeName = sanitizeFileName(fileName);
        boolean image = isImageMime(mimeType);
        String directory = image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS;
        // Android 10+ writes through MediaStore; older versions write to public storage directly.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "application/octet-stream" : mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/SHOPAPP");
            // The row is inserted as pending so other apps cannot see a half-written file; it is
            // published only after the bytes have been written.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri collection = image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            Uri item = getContentResolver().insert(collection, values);
            if (item == null) throw new IOException("insert");
            try {
                try (OutputStream output = getContentResolver().openOutputStream(item)) {
                    if (output == null) throw new IOException("stream");
                    output.write(data);
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Publishing must update exactly one row; otherwise the write counts as failed.
                if (getContentResolver().update(item, values, null, null) != 1) throw new IOException("publish");
            } catch (IOException | RuntimeException error) {
                // On any failure the inserted row is deleted, so no empty or pending entry stays
                // behind, and the error is rethrown.
                getContentResolver().delete(item, null, null);
                throw error;
            }
            return;
        }
        // Before API 29, writing to public storage needs this runtime permission; without it the
        // call fails with an IOException.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            throw new IOException("permission");
        }
        File folder = new File(Environment.getExternalStoragePublicDirectory(directory), "SHOPAPP");
        if (!folder.exists() && !folder.mkdirs()) throw new IOException("dir");
        File target = new File(folder, safeName);
        // createNewFile returns false when the name is already taken, so a uniquely named temp
        // file with the MIME extension is used instead.
        if (!target.createNewFile()) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            target = File.createTempFile("SHOPAPP-",
                extension != null ? "." + extension : ".bin", folder);
        }
        try (OutputStream output = new FileOutputStream(target)) {
            output.write(data);
        } catch (IOException error) {
            // A partial file is deleted before the error is rethrown.
            target.delete();
            throw error;
        }
        if (image) {
            // Only images are scanned so they show up in galleries.
            MediaScannerConnection.scanFile(this, new String[] { target.toString() }, new String[] { mimeType }, null);
        }
    }

    public static void showLoadErrorDialog(MainActivity activity, Uri url) {
        // Does nothing for a finishing or destroyed activity, and when an error dialog is already
        // showing, so repeated load failures show at most one dialog.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Dialog currentDialog = activity.errorDialog;
        if (currentDialog != null && currentDialog.isShowing()) return;
        activity.errorDialog = new AlertDialog.Builder(activity)
            .setMessage("页面暂时无法打开，请检查网络后重试。")
            .setPositiveButton("重新打开", new OpenUrlListener(activity, url))
            .setNegativeButton("返回", new BackPressListener(activity))
            .show();
    }

    /**
     * Only a fixed list of schemes is opened; a URL with no scheme gives null, which the list does
     * not contain, so it is ignored. CATEGORY_BROWSABLE limits the handlers to apps that accept
     * browsable links.
     */
    public static void openExternalUrl(MainActivity activity, String url) {
        if (!isNotBlank(url)) return;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!Arrays.asList("https", "http", "mailto", "tel", "weixin", "alipays", "market").contains(scheme)) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception ignored) {
            activity.showToast("未找到可打开此链接的应用");
        }
    }

    /**
     * Strings that are only whitespace count as blank, as does null.
     */
    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static boolean isImageMime(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    public static boolean isTrustedUrl(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null) return false;
        if (uri.getPort() != -1 && uri.getPort() != 443) return false;
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        return "storefront.example".equals(host)
            || host.endsWith(".storefront.example")
            || "signin.example".equals(host);
    }

    public static boolean isTrustedPageUrl(String url) {
        return url != null && isTrustedUrl(Uri.parse(url));
    }

    public static ArrayList<String> parseAcceptTypes(String[] rawTypes) {
        ArrayList<String> result = new ArrayList<>();
        if (rawTypes != null) {
            for (String rawType : rawTypes) {
                if (rawType == null) continue;
                for (String type : rawType.split(",")) {
                    type = type.trim().toLowerCase(Locale.ROOT);
                    if (type.matches("[a-z0-9.+-]+/(?:[a-z0-9.+*-]+)")) result.add(type);
                }
            }
        }
        if (result.isEmpty()) result.add("*/*");
        return result;
    }

    /**
     * URL-decodes first, so encoded separators are replaced too. For example, "a%2Fb.png" decodes
     * to "a/b.png" and then becomes "a_b.png". When decoding fails, such as on a stray "%", the
     * raw name is kept.
     */
    public static String sanitizeFileName(String fileName) {
        String name = fileName == null ? "" : fileName;
        try { name = URLDecoder.decode(name, StandardCharsets.UTF_8.name()); }
        catch (Exception ignored) { }
        // Path separators, reserved characters and control characters become underscores, and
        // surrounding whitespace is trimmed.
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (name.isEmpty()) name = "SHOPAPP-" + timestampName() + ".bin";
        // The last 120 characters are kept instead of the first, so the extension survives the
        // cut.
        return name.length() > 120 ? name.substring(name.length() - 120) : name;
    }

    public static String timestampName() {
        // Locale.US keeps the digits ASCII whatever the device locale; the pattern gives names
        // like yyyyMMdd-HHmmss.
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
    }

    /**
     * Posts to the UI thread so that background executor tasks can call it too.
     */
    public final void showToast(String message) {
        runOnUiThread(new TaskRunner(this, message, 3));
    }
}
