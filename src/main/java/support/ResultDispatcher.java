/*
 * Carries a result code and payload and, when run, delivers them to the onResult method of the
 * owner's callback, so delivery can be scheduled on another thread.
 */
package support;

import java.io.Serializable;

public final class ResultDispatcher implements Runnable {
    public final ResultOwner owner;
    public final int code;
    public final Object payload;
    public ResultDispatcher(ResultOwner owner, int code, Serializable payload) {
        this.owner = owner;
        this.code = code;
        this.payload = payload;
    }
    @Override
    public final void run() {
        InstallCallback target = this.owner.callback;
        Serializable serializable = (Serializable) this.payload;
        target.onResult(this.code, serializable);
    }
}
