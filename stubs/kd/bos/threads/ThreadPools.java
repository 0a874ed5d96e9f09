/* Stand-in for the platform's thread pool factory (kd.bos.threads.ThreadPools): daemon-thread executors. */
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {
    private ThreadPools() {
    }

    /** Up to maxThreads threads that end when idle for a minute (coreThreads is only a hint here). */
    public static ThreadPool newCachedThreadPool(String name, int coreThreads, int maxThreads) {
        return new ThreadPool(executor(name, maxThreads, true));
    }

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(executor(name, threads, false));
    }

    private static ThreadPoolExecutor executor(String name, int threads, boolean timeout) {
        AtomicInteger seq = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory);
        executor.allowCoreThreadTimeOut(timeout);
        return executor;
    }
}
