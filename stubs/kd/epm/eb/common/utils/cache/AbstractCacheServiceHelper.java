/* Stand-in for the sibling module's cache base class (kd.epm.eb.common.utils.cache.AbstractCacheServiceHelper): objects kept as JSON in the shared Cache. */
package kd.epm.eb.common.utils.cache;

import com.alibaba.fastjson.JSON;

public abstract class AbstractCacheServiceHelper {
    protected <T> T get(String key, Class<T> type) {
        String json = Cache.get().get(key);
        return json == null ? null : JSON.parseObject(json, type);
    }

    protected void put(String key, Object value) {
        Cache.get().set(key, value == null ? null : JSON.toJSONString(value));
    }
}
