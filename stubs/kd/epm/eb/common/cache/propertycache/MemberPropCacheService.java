/* Stand-in for the sibling module's member property cache registry (kd.epm.eb.common.cache.propertycache.MemberPropCacheService); rebuilt when Seed.version() changes. */
package kd.epm.eb.common.cache.propertycache;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import standin.Seed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MemberPropCacheService {
    private static final Map<Long, MemberPropCache> CACHES = new ConcurrentHashMap<>();

    private MemberPropCacheService() {
    }

    public static MemberPropCache getOrCreate(Long modelId) {
        MemberPropCache cache = CACHES.get(modelId);
        if (cache == null || cache.getVersion() != Seed.version()) {
            JSONObject model = null;
            JSONArray models = Seed.models();
            for (int i = 0; i < models.size() && model == null; i++) {
                if (models.getJSONObject(i).getLong("id").equals(modelId))
                    model = models.getJSONObject(i);
            }
            cache = new MemberPropCache(model == null ? new JSONObject() : model, Seed.version());
            CACHES.put(modelId, cache);
        }
        return cache;
    }
}
