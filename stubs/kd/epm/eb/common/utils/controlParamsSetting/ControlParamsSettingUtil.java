/* Stand-in for the sibling module's control parameters (kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil): read from the seed. */
package kd.epm.eb.common.utils.controlParamsSetting;

import com.alibaba.fastjson.JSONObject;
import standin.Seed;

import java.util.Map;

public final class ControlParamsSettingUtil {
    private ControlParamsSettingUtil() {
    }

    /**
     * The parameters of a group: the object settings.params.&lt;treeType&gt; of the seed, or null when absent (the callers then
     * use their defaults). The same parameters hold for every model.
     */
    public static Map getParamMap(Long modelId, String treeType) {
        JSONObject params = Seed.settings().getJSONObject("params");
        return params == null ? null : params.getJSONObject(treeType);
    }
}
