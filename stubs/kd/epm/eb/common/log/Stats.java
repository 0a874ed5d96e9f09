/* Stand-in for the sibling module's timing statistics (kd.epm.eb.common.log.Stats): named, timed items and messages; toString(prefix) is the log line. */
package kd.epm.eb.common.log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Stats {
    private final String name;
    private final long begin = System.nanoTime();
    private long end;
    private final List<StatItem> items = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    public Stats(String name) {
        this.name = name;
    }

    public synchronized StatItem createStatItem(String itemName) {
        StatItem item = new StatItem(itemName);
        items.add(item);
        return item;
    }

    public synchronized void appendMessage(String message) {
        messages.add(message);
    }

    public void close() {
        end = System.nanoTime();
    }

    public synchronized String toString(String prefix) {
        StringBuilder sb = new StringBuilder(prefix).append(name).append(" use=")
                .append(TimeUnit.NANOSECONDS.toMillis((end == 0 ? System.nanoTime() : end) - begin)).append("ms");
        for (StatItem item : items)
            sb.append("; ").append(item);
        for (String message : messages)
            sb.append("; ").append(message);
        return sb.toString();
    }

    /** One timed step; close() stops its clock. */
    public static class StatItem {
        private final String name;
        private final long begin = System.nanoTime();
        private long end;
        private final StringBuilder text = new StringBuilder();

        StatItem(String name) {
            this.name = name;
        }

        public synchronized void append(String message) {
            text.append(' ').append(message);
        }

        public void close() {
            end = System.nanoTime();
        }

        @Override
        public synchronized String toString() {
            return name + " use=" + TimeUnit.NANOSECONDS.toMillis((end == 0 ? System.nanoTime() : end) - begin) + "ms" + text;
        }
    }
}
