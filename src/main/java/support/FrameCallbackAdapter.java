/*
 * Runs the wrapped action each time a frame callback fires, ignoring the frame time.
 */
package support;

import android.view.Choreographer;

public final class FrameCallbackAdapter implements Choreographer.FrameCallback {
    public final Runnable action;
    public FrameCallbackAdapter(Runnable action) { this.action = action; }
    @Override
    public final void doFrame(long frameTimeNanos) {
        action.run();
    }
}
