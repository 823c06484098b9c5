// Stand-in for the host platform's lock information: the key and when it was taken.
package kd.bos.dlock;

public class DLockInfo {
    private final String key;
    private final long lockTime;

    public DLockInfo(String key, long lockTime) {
        this.key = key;
        this.lockTime = lockTime;
    }

    @Override
    public String toString() {
        return key + "@" + lockTime;
    }
}
