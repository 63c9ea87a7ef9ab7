// Stand-in for the host platform: fixed pools of daemon threads, so a run ends by itself.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    /** A pool of size daemon threads named name-1, name-2, ... */
    public static ThreadPool newFixedThreadPool(final String name, int size) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadPool(Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }));
    }
}
