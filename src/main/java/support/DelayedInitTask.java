/*
 * Calls i_2.s with this context, a new e_2, i_2.a and false, but mode 0 first hands a mode-1 copy
 * of itself to a new executor, while any other mode makes the call directly on the current thread.
 */
package support;

import android.content.Context;

import support.e_2;
import support.g_2;
import support.i_2;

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
            e_2 listener = new e_2();
            g_2 creator = i_2.a;
            i_2.s(this.context, listener, creator, false);
        } else {
            // Core size 0 and keep-alive 0 let the single worker thread end as soon as the queue
            // is empty.
            Executor executor = new ThreadPoolExecutor(
                    0,1,0,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<>());
            executor.execute(new DelayedInitTask(this.context,1));
        }
    }
}
