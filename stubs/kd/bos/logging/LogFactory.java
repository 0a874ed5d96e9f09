/* Stand-in for the platform's log factory (kd.bos.logging.LogFactory): loggers of java.util.logging. */
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
