/*
 * Hands out one shared fixed pool of four threads, built on the first get call through the
 * holder-class idiom.
 */
package kd.ai.cvp.utils;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 共享线程池
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * 返回共享线程池，首次使用时创建
     */
    public static ThreadPool get() {
        return Holder.POOL;
    }

    /** 类加载即线程安全的延迟创建 */
    private static final class Holder {
        private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("cvp-mservice-pool", 4);
    }
}
