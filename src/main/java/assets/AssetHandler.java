/*
 * Answers an intercepted request from the path left after its route's prefix.
 */
package assets;

import android.webkit.WebResourceResponse;

public interface AssetHandler {
    WebResourceResponse load(String path);
}
