/* Stand-in for the platform's row-set service (kd.bos.algo.Algo): a process-wide map of cached data sets by cache id. */
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Long> EXPIRES = new ConcurrentHashMap<>();

    /** The cached data set of this id; AlgoException when there is none or it timed out. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
        if (cached != null && EXPIRES.getOrDefault(cacheId, Long.MAX_VALUE) < System.currentTimeMillis()) {
            removeCache(cached);
            cached = null;
        }
        if (cached == null) {
            throw new AlgoException("CachedDataSet not found: " + cacheId);
        }
        return cached;
    }

    static void putCache(CachedDataSet cached, CacheHint hint) {
        if (cached.getCacheId() == null) {
            return;
        }
        CACHE.put(cached.getCacheId(), cached);
        if (hint.getTimeoutMillis() > 0) {
            EXPIRES.put(cached.getCacheId(), System.currentTimeMillis() + hint.getTimeoutMillis());
        } else {
            EXPIRES.remove(cached.getCacheId());
        }
    }

    static void removeCache(CachedDataSet cached) {
        if (cached.getCacheId() != null && CACHE.remove(cached.getCacheId(), cached)) {
            EXPIRES.remove(cached.getCacheId());
        }
    }
}
