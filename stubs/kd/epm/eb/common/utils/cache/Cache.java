/*
 * Stand-in for the sibling module's shared (distributed) cache (kd.epm.eb.common.utils.cache.Cache): one in-JVM map of texts,
 * emptied when a new seed is loaded.
 */
package kd.epm.eb.common.utils.cache;

import standin.Seed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {
    private static final Cache INSTANCE = new Cache();

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private int seedVersion = -1;

    private Cache() {
    }

    public static Cache get() {
        return INSTANCE;
    }

    private synchronized Map<String, String> values() {
        if (seedVersion != Seed.version()) {
            values.clear();
            seedVersion = Seed.version();
        }
        return values;
    }

    public String get(String key) {
        return values().get(key);
    }

    public void set(String key, String value) {
        if (value == null)
            values().remove(key);
        else
            values().put(key, value);
    }

    public void remove(String key) {
        values().remove(key);
    }
}
