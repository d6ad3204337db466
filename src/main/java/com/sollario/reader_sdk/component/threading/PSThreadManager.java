/*
 * Holds one lazily created instance that owns three executors, each making daemon threads named by
 * a prefix and a counter. The first is an unbounded cached pool, the second a single thread that
 * runs its queue in submission order, and the third a two-thread pool for page processing. Every
 * submitted Runnable is wrapped so that a thrown error is logged with the task name rather than
 * stored in the returned Future. Main-thread work runs immediately when the caller is already on
 * the main thread; otherwise it is posted.
 */
package com.sollario.reader_sdk.component.threading;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The reader's threads: a pool for general work, one thread for work that must run in order
 * (cache and database writes), a pool for page processing, and the main thread.
 */
public class PSThreadManager {

    private static final String TAG = "PS_" + PSThreadManager.class.getSimpleName();
    private static PSThreadManager sInstance;

    private final ExecutorService mPool = Executors.newCachedThreadPool(threads("ps-worker"));
    private final ExecutorService mSingle = Executors.newSingleThreadExecutor(threads("ps-single"));
    /**
     * At most two page tasks run at once; any further tasks wait in the queue.
     */
    private final ExecutorService mPages = Executors.newFixedThreadPool(2, threads("ps-page"));

    public static synchronized PSThreadManager getInstance() {
        if (sInstance == null) {
            sInstance = new PSThreadManager();
        }
        return sInstance;
    }

    public Future<?> submit(Runnable runnable) {
        return submit(runnable, null);
    }

    public Future<?> submit(Runnable runnable, String name) {
        return mPool.submit(named(runnable, name));
    }

    /** Runs tasks one after the other, in the order they were submitted. */
    public Future<?> submitSingleThreadTask(Runnable runnable, String name) {
        return mSingle.submit(named(runnable, name));
    }

    public void submitOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs inline and finishes before this method returns.
        // From any other thread it runs later, after this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public Future<?> submitPageProcessTask(Runnable runnable) {
        return mPages.submit(named(runnable, "pageProcess"));
    }

    public void cancelTask(ITask task) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Because the wrapper catches Throwable, the Future's get returns normally even when the task
     * failed. A null name is logged as "null".
     */
    private static Runnable named(Runnable runnable, String name) {
        return () -> {
            try {
                runnable.run();
            } catch (Throwable e) {
                Log.e(TAG, "task failed: " + name, e);
            }
        };
    }

    private static java.util.concurrent.ThreadFactory threads(String prefix) {
        // Each factory has its own counter, so each executor's threads are numbered from 1, for
        // example ps-page-1 and ps-page-2.
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
