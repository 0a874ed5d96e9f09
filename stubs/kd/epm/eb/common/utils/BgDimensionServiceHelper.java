/* Stand-in for the sibling module's dimension services (kd.epm.eb.common.utils.BgDimensionServiceHelper). */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;

import java.util.Map;

public final class BgDimensionServiceHelper {

    private BgDimensionServiceHelper() {
    }

    /** A user-defined dimension is one that is not a system dimension. */
    public static boolean hasUserDefinedDimension(Dimension dimension) {
        return dimension != null && isUserDefined(dimension.getNumber());
    }

    /** The same for a dimension row with a "number" column. */
    public static boolean hasUserDefinedDimension(Map<String, Object> dimension) {
        return dimension != null && isUserDefined((String) dimension.get("number"));
    }

    private static boolean isUserDefined(String number) {
        for (SysDimensionEnum sys : SysDimensionEnum.values()) {
            if (sys.getNumber().equals(number))
                return false;
        }
        return number != null;
    }
}
