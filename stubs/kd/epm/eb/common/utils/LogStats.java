/* Stand-in for the sibling module's timing log (kd.epm.eb.common.utils.LogStats): records messages with elapsed times; toString() is the log line. */
package kd.epm.eb.common.utils;

import java.util.concurrent.TimeUnit;

public class LogStats {
    private final String prefix;
    private final long begin = System.nanoTime();
    private long last = begin;
    private final StringBuilder entries = new StringBuilder();

    public LogStats(String prefix) {
        this.prefix = prefix;
    }

    /** Records a step: the message and the time since the previous record. */
    public synchronized void add(String message) {
        long now = System.nanoTime();
        entries.append(message).append(" use=").append(TimeUnit.NANOSECONDS.toMillis(now - last)).append("ms; ");
        last = now;
    }

    /** Records a message at its time since the start. */
    public synchronized void addInfo(String message) {
        long now = System.nanoTime();
        entries.append(message).append(" at=").append(TimeUnit.NANOSECONDS.toMillis(now - begin)).append("ms; ");
        last = now;
    }

    @Override
    public synchronized String toString() {
        return prefix + entries + "total=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - begin) + "ms";
    }
}
