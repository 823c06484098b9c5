// Stand-in for the host platform's operation context of this thread; it carries nothing here.
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

    public static OperationContext get() {
        return CURRENT.get();
    }
}
