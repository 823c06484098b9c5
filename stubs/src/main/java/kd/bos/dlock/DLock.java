// Stand-in for the host platform's distributed lock: an in-process lock by key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock {
    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();
    private static final Map<String, DLockInfo> HELD = new ConcurrentHashMap<>();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLockInfo getLockInfo(String key) {
        return HELD.get(key);
    }

    /**
     * This excludes only other DLock objects in this JVM that use the same key, while the
     * platform's distributed lock also excludes other servers.
     */
    public boolean tryLock(long waitMillis) {
        try {
            locked = LOCKS.computeIfAbsent(key, k -> new Semaphore(1)).tryAcquire(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            locked = false;
        }
        if (locked) {
            HELD.put(key, new DLockInfo(key, System.currentTimeMillis()));
        }
        return locked;
    }

    public void unlock() {
        if (locked) {
            locked = false;
            HELD.remove(key);
            LOCKS.get(key).release();
        }
    }
}
