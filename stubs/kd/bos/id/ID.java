/* Stand-in for the platform's id generator (kd.bos.id.ID): ids from one counter in this JVM. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {
    private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis() * 1000);

    private ID() {
    }

    public static long genLongId() {
        return COUNTER.incrementAndGet();
    }
}
