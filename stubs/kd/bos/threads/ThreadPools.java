// Stand-in for the platform host's thread pools: a plain executor that runs each task at once in the caller's thread.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
