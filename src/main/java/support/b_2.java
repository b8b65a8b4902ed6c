/*
 * The owner of a profile write's results: ResultDispatcher hands each result code to its
 * callback b.
 */
package support;

public final class b_2 {
    public final InstallCallback b;

    public b_2(InstallCallback b) {
        this.b = b;
    }
}
