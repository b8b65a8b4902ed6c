/*
 * Carries a result code and payload and, when run, delivers them to the onResult method of the
 * owner's callback, so delivery can be scheduled on another thread.
 */
package support;

import java.io.Serializable;

public final class ResultDispatcher implements Runnable {
    public final ResultOwner owner;
    public final int code;
    public final Serializable payload;
    public ResultDispatcher(ResultOwner owner, int code, Serializable payload) {
        this.owner = owner;
        this.code = code;
        this.payload = payload;
    }
    @Override
    public final void run() {
        this.owner.callback.onResult(this.code, this.payload);
    }
}
