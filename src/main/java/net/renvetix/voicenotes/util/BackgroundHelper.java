/*
 * Hands out lazily created shared background execution: a Handler on one thread for serial work,
 * and a ThreadPoolExecutor for network work. Both are built once under the class lock using
 * double-checked volatile fields. Checks on whether the caller is on the main looper thread sit
 * alongside them.
 */
package net.renvetix.voicenotes.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StrictMode;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundHelper {

    private static volatile Handler sBackgroundHandler;
    /**
     * Tasks posted to the returned Handler run one after another on the single HandlerThread
     * started here.
     */
    public static Handler getBackgroundHandler() {
		if (sBackgroundHandler == null) {
			synchronized (BackgroundHelper.class) {
				if (sBackgroundHandler == null) {
					HandlerThread handlerThread = new HandlerThread(
							"BackgroundThread", Thread.NORM_PRIORITY);
					handlerThread.start();
					sBackgroundHandler = new Handler(handlerThread.getLooper());
				}
			}
		}
		return sBackgroundHandler;
	}
	
	/**
	 * Posts the policy so that it is set on the handler's own thread, since StrictMode thread
	 * policies apply per thread. After that, any network access on that thread kills the process.
	 */
	private static void disableNetworkCalls(Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        		.detectNetwork()
        		.penaltyDeathOnNetwork()
        		.build());
			}
		});
	}
	
    private static volatile Executor sExecutor;

    public static Executor getBackgroundNetworkHandler() {
        if (sExecutor == null) {
            synchronized (BackgroundHelper.class) {
                if (sExecutor == null) {
                    // Could have used either Executors.newSingleThreadExecutor(),
                    // Executors.newFixedThreadPool(), or ThreadPoolExecutor for creating this.
                    // Here, we use ThreadPoolExecutor for more fine-grained control over the
                    // executor.
                    final HandlerThread handlerThread = new HandlerThread(
                            "BackgroundNetworkThread", Thread.NORM_PRIORITY);
                    handlerThread.start();
                    final int coreThreads = 1;
                    final int maxCoreThreads = 10;
                    final long keepAliveTime = 5000;
                    final int backLogQueueSize = 1000;
                    BlockingQueue<Runnable> pendingTasks =
                            new ArrayBlockingQueue<>(backLogQueueSize, true /*fair*/);

                    // With a bounded queue, ThreadPoolExecutor adds threads beyond the one core
                    // thread only when all 1000 queue slots are full, up to 10 threads. Idle extra
                    // threads end after 5000 ms. A task that arrives when the queue is full and
                    // all 10 threads are busy is rejected by the default policy.
                    sExecutor = new ThreadPoolExecutor(coreThreads, maxCoreThreads, keepAliveTime,
                            TimeUnit.MILLISECONDS, pendingTasks);
                }
            }
        }
        return sExecutor;
    }

    public static boolean isMainThread() {
        // A thread with no looper gets null from myLooper, so it counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Throws a RuntimeException naming the current thread when the thread check fails.
     */
    public static void assertMainThread() {
        if (!isMainThread()) {
            throw new RuntimeException("Excepted main thread but this code is executing on thread " +
                    Thread.currentThread().getName());
        }
    }

    public static void assertNotMainThread() {
        if (isMainThread()) {
            throw new RuntimeException("Excepted main thread but this code is executing on thread " +
                    Thread.currentThread().getName());
        }
    }
}
