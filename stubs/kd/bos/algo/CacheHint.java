/* Stand-in for the platform's row-set cache options (kd.bos.algo.CacheHint): cache id and time to live. */
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {

    private String cacheId;
    private long timeoutMillis;

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimeout(int timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }
}
