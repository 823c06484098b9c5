// Stand-in for the host platform's log factory: java.util.logging by class name.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
