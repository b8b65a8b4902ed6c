/*
 * Serves local files to intercepted WebView requests. load takes the path left after the route
 * prefix, checks it, maps it under detail/ or to the bridge script at the asset root, and returns
 * what AssetLoader opens.
 */
package app.webview;

import android.webkit.WebResourceResponse;

import java.util.Collections;

import assets.AssetHandler;
import assets.AssetLoader;

// 从应用资源中提供详情页文件
public final class AssetResponder implements AssetHandler {
    public final AssetLoader assetLoader;

    public AssetResponder(AssetLoader assetLoader) {
        this.assetLoader = assetLoader;
    }

    @Override
    public final WebResourceResponse load(String path) {
        // 允许安全字符，阻止路径遍历，拼接资产路径
        if (path.isEmpty() || !path.matches("[a-zA-Z0-9_./-]+")
                || path.contains("..") || path.startsWith("/"))
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        // Bridge 脚本位于 assets 根目录，不在 detail/ 子目录下
        String assetPath = "mobile-bridge.js".equals(path) ? path : "detail/" + path;
        WebResourceResponse response = assetLoader.open(assetPath);
        // 资源加载失败时返回 404
        if (response.getData() == null)
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        // 禁止缓存
        response.setResponseHeaders(Collections.singletonMap("Cache-Control", "no-store"));
        return response;
    }
}
