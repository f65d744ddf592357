/*
 * Builds thread pools whose threads are named per pool. The static counter gives each
 * NamedThreadFactory its own pool number, so threads of different pools never share a name prefix.
 */
package kd.imc.sim.common.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池创建辅助类
 */
public class ExecutorServiceHelper {

    private static final AtomicInteger POOL_SEQ = new AtomicInteger(1);

    private ExecutorServiceHelper() {
    }

    /**
     * 创建线程池。任务先由核心线程处理，核心线程都忙时进入队列等待；
     * 队列满时最多扩展到 maxPoolSize 个线程，再满时由提交任务的线程自己执行。
     * 调用方用完后负责 shutdown。
     *
     * @param corePoolSize 核心线程数，小于1时按1处理
     * @param maxPoolSize  最大线程数，小于核心线程数时按核心线程数处理
     */
    public static ExecutorService newFixedExcecutorService(int corePoolSize, int maxPoolSize) {
        int core = Math.max(corePoolSize, 1);
        int max = Math.max(maxPoolSize, core);
        // The queue holds max * 100 tasks. With core 2 and max 4, two threads serve tasks until
        // 400 wait, then up to four threads run, and beyond that the submitting thread runs the
        // task itself.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(core, max, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(max * 100), new NamedThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());
        // Core threads also stop after 60 idle seconds, so an idle pool can shrink to no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String prefix = "sim-match-pool-" + POOL_SEQ.getAndIncrement() + "-thread-";
        private final AtomicInteger threadSeq = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, prefix + threadSeq.getAndIncrement());
            // Daemon threads do not keep the JVM running at shutdown.
            thread.setDaemon(true);
            return thread;
        }
    }
}
