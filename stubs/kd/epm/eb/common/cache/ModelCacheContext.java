/*
 * Stand-in for the sibling module's model cache registry (kd.epm.eb.common.cache.ModelCacheContext): builds a
 * SeedModelCache per model from the seed's "models" section and rebuilds it when Seed.version() changes.
 */
package kd.epm.eb.common.cache;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.SeedModelCache;
import standin.Seed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ModelCacheContext {
    private static final Map<Long, SeedModelCache> CACHES = new ConcurrentHashMap<>();

    private ModelCacheContext() {
    }

    public static IModelCacheHelper getOrCreate(Long modelId) {
        return seedCache(modelId);
    }

    /** The cache of a model, (re)built from the seed when missing or stale; unknown models throw. */
    public static SeedModelCache seedCache(Long modelId) {
        SeedModelCache cache = CACHES.get(modelId);
        int version = Seed.version();
        if (cache == null || cache.getVersion() != version) {
            JSONObject seed = findModel(modelId);
            if (seed == null)
                throw new KDBizException("model not found: " + modelId);
            cache = new SeedModelCache(seed, version);
            CACHES.put(modelId, cache);
        }
        return cache;
    }

    public static void removeModel(Long modelId) {
        CACHES.remove(modelId);
    }

    /** The seed version the model's cache was built from. */
    public static Long getCubeVersion(Long modelId) {
        return (long) seedCache(modelId).getVersion();
    }

    private static JSONObject findModel(Long modelId) {
        JSONArray models = Seed.models();
        for (int i = 0; i < models.size(); i++) {
            if (models.getJSONObject(i).getLong("id").equals(modelId))
                return models.getJSONObject(i);
        }
        return null;
    }

    /** The id of the model whose section ("datasets" or "businessModels") holds an entry with the id, or null. */
    public static Long modelIdOf(String section, Long id) {
        JSONArray models = Seed.models();
        for (int i = 0; i < models.size(); i++) {
            JSONArray entries = models.getJSONObject(i).getJSONArray(section);
            for (int j = 0; entries != null && j < entries.size(); j++) {
                if (entries.getJSONObject(j).getLong("id").equals(id))
                    return models.getJSONObject(i).getLong("id");
            }
        }
        return null;
    }
}
