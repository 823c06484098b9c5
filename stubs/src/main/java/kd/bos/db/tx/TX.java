// Stand-in for the host platform's transactions: hands out a handle that records a rollback.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
