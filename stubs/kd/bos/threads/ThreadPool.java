/* Stand-in for the platform's thread pool (kd.bos.threads.ThreadPool): hands on to a java.util.concurrent executor. */
package kd.bos.threads;

import kd.bos.context.RequestContext;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    /** Runs the task with ctx as the pool thread's request context. */
    public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
        return executor.submit(() -> {
            RequestContext.set(ctx);
            try {
                return task.call();
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
