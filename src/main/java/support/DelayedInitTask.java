/*
 * Writes the baseline profile through ProfileInstaller.writeProfile with this context, but mode 0
 * first hands a mode-1 copy of itself to a new executor, while any other mode makes the call
 * directly on the current thread.
 */
package support;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DelayedInitTask implements Runnable {
    public final int mode;
    public final Context context;


    public DelayedInitTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }


    @Override
    public final void run() {
        if (this.mode != 0) {
            ProfileInstaller.writeProfile(this.context);
        } else {
            // Core size 0 and keep-alive 0 let the single worker thread end as soon as the queue
            // is empty.
            Executor executor = new ThreadPoolExecutor(
                    0,1,0,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<>());
            executor.execute(new DelayedInitTask(this.context,1));
        }
    }
}
