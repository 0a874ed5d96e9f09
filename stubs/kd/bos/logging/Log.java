/* Stand-in for the platform's logger (kd.bos.logging.Log): hands on to java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg) {
        log(Level.INFO, msg, null);
    }

    public void warn(String msg) {
        log(Level.WARNING, msg, null);
    }

    public void warn(String msg, Throwable e) {
        log(Level.WARNING, msg, e);
    }

    public void error(String msg) {
        log(Level.SEVERE, msg, null);
    }

    public void error(Throwable e) {
        log(Level.SEVERE, String.valueOf(e), e);
    }

    public void error(String msg, Throwable e) {
        log(Level.SEVERE, msg, e);
    }

    /** A message followed by detail values. */
    public void error(String msg, Object... args) {
        StringBuilder sb = new StringBuilder(msg);
        for (Object arg : args)
            sb.append(' ').append(arg);
        log(Level.SEVERE, sb.toString(), null);
    }

    private void log(Level level, String msg, Throwable e) {
        logger.logp(level, logger.getName(), null, msg, e);
    }
}
