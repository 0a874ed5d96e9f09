/* Stand-in for the sibling module's shared cache (kd.epm.eb.common.utils.CacheServiceHelper): texts kept in the in-JVM cache (utils.cache.Cache). */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.utils.cache.Cache;

public final class CacheServiceHelper {
    private CacheServiceHelper() {
    }

    public static <T> T get(String key, Class<T> type) {
        return type.cast(Cache.get().get(key));
    }

    public static void put(String key, String value) {
        Cache.get().set(key, value);
    }

    public static void remove(String key) {
        Cache.get().remove(key);
    }
}
