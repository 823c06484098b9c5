// Stand-in for the host platform's log: "{}" placeholders filled in order, a trailing Throwable logged with its trace.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String format, Object... arguments) {
        log(Level.INFO, format, arguments);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }

    public void error(String format, Object... arguments) {
        log(Level.SEVERE, format, arguments);
    }

    public void error(Throwable throwable) {
        logger.log(Level.SEVERE, String.valueOf(throwable), throwable);
    }

    private void log(Level level, String format, Object[] arguments) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int start = 0;
        int index = 0;
        int at;
        while ((at = format.indexOf("{}", start)) >= 0 && index < arguments.length) {
            text.append(format, start, at).append(arguments[index++]);
            start = at + 2;
        }
        text.append(format.substring(start));
        Throwable thrown = index < arguments.length && arguments[arguments.length - 1] instanceof Throwable
                ? (Throwable) arguments[arguments.length - 1] : null;
        logger.log(level, text.toString(), thrown);
    }
}
