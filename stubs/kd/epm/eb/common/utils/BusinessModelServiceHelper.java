/* Stand-in for the sibling module's business model services (kd.epm.eb.common.utils.BusinessModelServiceHelper): views from the seed business model's "views". */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.ModelCacheContext;

import java.util.HashMap;
import java.util.Map;

public final class BusinessModelServiceHelper {

    private BusinessModelServiceHelper() {
    }

    /** Dimension number to view id of the business model (empty when unknown). */
    public static Map<String, Long> getViewIds(Long busModelId, boolean edit) {
        Long modelId = busModelId == null ? null : ModelCacheContext.modelIdOf("businessModels", busModelId);
        return modelId == null ? new HashMap<>() : ModelCacheContext.getOrCreate(modelId).getViewsByBusModel(busModelId);
    }

    public static Map<String, Long> getEditViewIds(Long busModelId) {
        return getViewIds(busModelId, true);
    }
}
