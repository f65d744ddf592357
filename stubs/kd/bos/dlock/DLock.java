// Stand-in for the platform host's distributed lock: a local lock per name within this JVM.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;
    private boolean held;

    private DLock(String name) {
        this.lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public static DLock create(String name, String description) {
        return new DLock(name);
    }

    public boolean tryLock() {
        if (held) {
            return true;
        }
        held = lock.tryLock();
        return held;
    }

    public boolean tryLock(long waitMillis) {
        if (held) {
            return true;
        }
        try {
            held = lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return held;
    }

    public void lock() {
        if (!held) {
            lock.lock();
            held = true;
        }
    }

    public void unlock() {
        if (held) {
            held = false;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
