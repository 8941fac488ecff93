package tv.belsario.utils.Async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's threads: a background pool that grows as needed (long-running loops such as the SSDP
 * scanner's do not hold up other work), a scheduler for delayed tasks, and posting to the main
 * looper.
 */
public class AsyncManager {

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "BelsarioAsync");
            // Daemon threads, so neither pool keeps the process from exiting.
            thread.setDaemon(true);
            return thread;
        }
    };

    /**
     * Unbounded: a busy thread never blocks other work, and idle threads are reused.
     */
    private static final ExecutorService sBackground = Executors.newCachedThreadPool(THREAD_FACTORY);
    /**
     * One thread runs all delayed tasks in turn, so a slow task holds back every later one.
     */
    private static final ScheduledExecutorService sScheduler = Executors.newSingleThreadScheduledExecutor(THREAD_FACTORY);
    private static Handler sMainHandler;

    public static Future<?> runInBackground(Runnable runnable) {
        return sBackground.submit(runnable);
    }

    public static void runOnUI(Runnable runnable) {
        // Created lazily under the class lock, so concurrent first calls make only one Handler.
        synchronized (AsyncManager.class) {
            if (sMainHandler == null) {
                sMainHandler = new Handler(Looper.getMainLooper());
            }
        }
        sMainHandler.post(runnable);
    }

    public static ScheduledFuture<?> scheduleTask(Runnable runnable, long delay, TimeUnit unit) {
        return sScheduler.schedule(runnable, delay, unit);
    }
}
