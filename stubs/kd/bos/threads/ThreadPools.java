// Stand-in for the platform's thread pools: a cached pool of at most the given threads.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Builds a fixed pool of maxSize daemon threads, all named after the pool; coreSize is ignored.
 */
public final class ThreadPools {

    private ThreadPools() {
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxSize, maxSize, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), task -> {
                    Thread thread = new Thread(task, name);
                    thread.setDaemon(true);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool() {
            @Override
            public <T> Future<T> submit(Callable<T> task) {
                return executor.submit(task);
            }
        };
    }
}
