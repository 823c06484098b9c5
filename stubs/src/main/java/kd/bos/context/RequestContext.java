// Stand-in for the host platform's request context: the current user of this thread.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        if (CURRENT.get() == null) {
            CURRENT.set(new RequestContext());
        }
        return CURRENT.get();
    }

    /**
     * Copies only the user id; the platform's context holds more fields.
     */
    public static void copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        copy.currUserId = context.currUserId;
        CURRENT.set(copy);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
