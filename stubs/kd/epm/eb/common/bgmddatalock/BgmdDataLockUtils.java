/* Stand-in for the sibling module's data lock helpers (kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils). */
package kd.epm.eb.common.bgmddatalock;

import kd.epm.eb.common.enums.SysDimensionEnum;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BgmdDataLockUtils {

    private BgmdDataLockUtils() {
    }

    /** The control dimensions of a data lock and their positions: budget period, version, data type, audit trail, entity. */
    public static Map<String, Integer> getControlDimNumberMap() {
        SysDimensionEnum[] dims = {SysDimensionEnum.BudgetPeriod, SysDimensionEnum.Version, SysDimensionEnum.DataType,
                SysDimensionEnum.AuditTrail, SysDimensionEnum.Entity};
        Map<String, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < dims.length; i++)
            map.put(dims[i].getNumber(), i);
        return map;
    }
}
