// Stand-in for the platform's thread pool.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {

    <T> Future<T> submit(Callable<T> task);
}
