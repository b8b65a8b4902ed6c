/*
 * Opens a file from the app assets of helper's target as a 200 response with the MIME type that
 * WebViewCallbackAdapter.guessMimeType gives for its name. A missing file gives a response with no
 * data, which AssetResponder turns into a 404.
 */
package assets;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;

import support.WebViewCallbackAdapter;

public final class AssetLoader {
    public WebViewCallbackAdapter helper;

    public final WebResourceResponse open(String path) {
        InputStream data;
        try {
            data = ((Context) helper.target).getAssets().open(path);
        } catch (IOException missing) {
            data = null;
        }
        return new WebResourceResponse(WebViewCallbackAdapter.guessMimeType(path), null, 200, "OK", null, data);
    }
}
