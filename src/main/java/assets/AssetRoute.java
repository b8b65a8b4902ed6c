/*
 * One intercepted route: requests to authority whose path starts with path, over https (and http
 * only when httpEnabled), are answered by handler.
 */
package assets;

public final class AssetRoute {
    public final String authority, path;
    public final boolean httpEnabled;
    public final AssetHandler handler;

    public AssetRoute(String authority, String path, boolean httpEnabled, AssetHandler handler) {
        this.authority = authority;
        this.path = path;
        this.httpEnabled = httpEnabled;
        this.handler = handler;
    }
}
