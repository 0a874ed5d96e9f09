/* Stand-in for the sibling module's model services (kd.epm.eb.common.utils.ModelServiceHelper). */
package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSONObject;
import standin.Seed;

public final class ModelServiceHelper {

    private ModelServiceHelper() {
    }

    /** Root permission on the model: true unless the seed restricts members (settings.permissions). */
    public static boolean isUserHasRootPermByModel(Long userId, Long modelId) {
        JSONObject permissions = Seed.settings().getJSONObject("permissions");
        return permissions == null || permissions.isEmpty();
    }
}
