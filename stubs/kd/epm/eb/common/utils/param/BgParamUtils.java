/* Stand-in for the sibling module's budget parameters (kd.epm.eb.common.utils.param.BgParamUtils): read from the seed's settings.params. */
package kd.epm.eb.common.utils.param;

import com.alibaba.fastjson.JSONObject;
import standin.Seed;

public final class BgParamUtils {
    private BgParamUtils() {
    }

    /** settings.params.cacheOrgLevel: the deepest entity level whose data is cached per entity; 0 (no such cache) when absent. */
    public static int getCacheOrgLevel() {
        JSONObject params = Seed.settings().getJSONObject("params");
        Integer level = params == null ? null : params.getInteger("cacheOrgLevel");
        return level == null ? 0 : level;
    }
}
