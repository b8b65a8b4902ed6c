/*
 * The owner of a profile write's results: ResultDispatcher hands each result code to its
 * callback.
 */
package support;

public final class ResultOwner {
    public final InstallCallback callback;

    public ResultOwner(InstallCallback callback) {
        this.callback = callback;
    }
}
