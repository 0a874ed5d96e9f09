/* Stand-in for the sibling module's Shrek trace codes (kd.epm.eb.common.shrek.util.ShrekIdCodeUtils): the trace id a
 * request's Shrek calls are logged under. */
package kd.epm.eb.common.shrek.util;

import kd.epm.eb.common.utils.LogStats;

import java.util.Collections;
import java.util.Map;

public final class ShrekIdCodeUtils {

    private ShrekIdCodeUtils() {
    }

    /** {"traceId": the request id}; noted in the stats when given. */
    public static Map<String, String> getDefaultIdCodes(String requestId, LogStats stats) {
        if (stats != null)
            stats.addInfo("shrek traceId:" + requestId);
        return Collections.singletonMap("traceId", requestId);
    }
}
