/*
 * Governs navigation and resource loading for the main WebView. It keeps trusted https pages
 * inside, sends selected schemes outside and blocks the rest, updates the activity's active flag
 * and back button per page, and injects the bridge script into trusted pages. It also shows an
 * error dialog for failed trusted top-level GETs and serves matching requests through registered
 * AssetRoute handlers.
 */
package app.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvobex.studio.MainActivity;

import java.util.List;
import java.util.Locale;

import assets.AssetHandler;
import assets.AssetRoute;

// 处理页面导航、加载错误及本地资源拦截
public final class BridgeWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public BridgeWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        // Returning true cancels the load; false lets the WebView continue.
        if (!request.isForMainFrame()) {
            // 子框架只允许 https 与 about
            return !"https".equals(scheme) && !"about".equals(scheme);
        }
        if ("https".equals(scheme)) {
            // Untrusted https pages are opened outside the app and cancelled here.
            if (MainActivity.isTrustedUrl(uri)) return false;
            MainActivity.openExternalUrl(activity, uri.toString());
            return true;
        }
        // These schemes go to openExternalUrl; any other scheme is blocked by the final return
        // true.
        if ("http".equals(scheme) ||
                "tel".equals(scheme) || "mailto".equals(scheme) || "weixin".equals(scheme) ||
                "alipays".equals(scheme) || "market".equals(scheme)) {
            MainActivity.openExternalUrl(activity, uri.toString());
            return true;
        }
        return true;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap icon) {
        if (activity.errorDialog != null) {
            activity.errorDialog.dismiss();
            activity.errorDialog = null;
        }
        // Set on both start and finish, so checks on active follow the page now loading.
        activity.active = MainActivity.isTrustedUrl(Uri.parse(url == null ? "" : url));
        activity.detailBackButton.setVisibility(MainActivity.isDetailPage(url) ? android.view.View.GONE : android.view.View.VISIBLE);
        super.onPageStarted(view, url, icon);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.active = MainActivity.isTrustedUrl(Uri.parse(url == null ? "" : url));
        // Injected only after a trusted page finishes, so untrusted pages never receive it.
        if (activity.active && activity.bridgeScript != null && !activity.bridgeScript.isEmpty())
            view.evaluateJavascript(activity.bridgeScript, null);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Subresource and non-GET failures never raise the dialog.
        if (!request.isForMainFrame() || !"GET".equals(request.getMethod())) return;
        Uri url = request.getUrl();
        if (MainActivity.isTrustedUrl(url))
            MainActivity.showLoadErrorDialog(activity, request.getUrl());
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        super.onReceivedHttpError(view, request, response);
        // Only status 500 and above count: a 404 page is shown as served, while a 503 raises the
        // dialog.
        if (!request.isForMainFrame() || response.getStatusCode() < 500 || !"GET".equals(request.getMethod())) return;
        Uri url = request.getUrl();
        if (MainActivity.isTrustedUrl(url))
            MainActivity.showLoadErrorDialog(activity, request.getUrl());
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returning null leaves the request to the network.
        if (!"GET".equals(request.getMethod()) || request.getUrl().getPort() != -1) {
            return null;
        }
        // 按注册的路由匹配协议、主机与路径前缀，交给对应的处理器加载
        Uri uri = request.getUrl();
        // The first route matching scheme, authority and path prefix wins, and http is allowed
        // only where the route enables it. The prefix is stripped, so "/detail/" and
        // "/detail/a.js" give "a.js".
        for (AssetRoute route : (List<AssetRoute>) activity.assetRoutes.target) {
            String path = route.path;
            AssetHandler handler;
            if (uri.getScheme().equals("http") && !route.httpEnabled
                    || !uri.getScheme().equals("http") && !uri.getScheme().equals("https")
                    || !uri.getAuthority().equals(route.authority) || !uri.getPath().startsWith(path)) {
                handler = null;
            } else {
                handler = route.handler;
            }
            if (handler == null) {
                continue;
            }
            return handler.load(uri.getPath().replaceFirst(path, ""));
        }
        return null;
    }
}
