// Stand-in for the host platform's transaction handle: a rollback is recorded, not undone.
package kd.bos.db.tx;

public class TXHandle {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void close() {
        // the stand-in store writes at once
    }
}
