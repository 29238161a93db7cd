/*
 * Runnable that installs a profile in two steps chosen by its mode field: mode 0 only hands a mode
 * 1 copy to a new executor, and every other mode calls ProfileInstaller.b directly with the stored
 * context.
 */
package androidx.profileinstaller;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class a_2 implements Runnable {
    public final int a;
    public final Context b;

    public a_2(Context context, int mode) {
        this.a = mode;
        this.b = context;
    }

    @Override
    public final void run() {
        int mode = this.a;
        Context context = this.b;
        switch (mode) {
            case 0:
                // Re-dispatch onto a background thread, which then runs the profile write (mode 1)
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new a_2(context, 1));
                break;
            // Any nonzero mode lands here, so the install runs on whichever thread calls run.
            default:
                ProfileInstaller.b(context, new androidx.arch.core.executor.a_2(5), ProfileInstaller.a, false);
                break;
        }
    }
}
