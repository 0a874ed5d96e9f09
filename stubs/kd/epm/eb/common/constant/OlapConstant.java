/*
 * Stand-in for the sibling module's OLAP constants (kd.epm.eb.common.constant.OlapConstant): the fact table column of each
 * system dimension (the columns the module's own create-table statements name) and the dimensions every query must carry.
 */
package kd.epm.eb.common.constant;

import kd.epm.eb.common.enums.SysDimensionEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OlapConstant {
    public static final String OPTIMIZE_VALUE_TRUE = BgConstant.TRUE_STR;

    private static final Map<String, String> FIELD_MAP = new LinkedHashMap<>();

    static {
        FIELD_MAP.put(SysDimensionEnum.Entity.getNumber(), "forgunitid");
        FIELD_MAP.put(SysDimensionEnum.Account.getNumber(), "faccountid");
        FIELD_MAP.put(SysDimensionEnum.BudgetPeriod.getNumber(), "fbgperiodid");
        FIELD_MAP.put(SysDimensionEnum.Currency.getNumber(), "fcurrencyid");
        FIELD_MAP.put(SysDimensionEnum.Version.getNumber(), "fversionid");
        FIELD_MAP.put(SysDimensionEnum.AuditTrail.getNumber(), "fatid");
        FIELD_MAP.put(SysDimensionEnum.ChangeType.getNumber(), "fctid");
        FIELD_MAP.put(SysDimensionEnum.DataType.getNumber(), "fdtid");
        FIELD_MAP.put(SysDimensionEnum.Metric.getNumber(), "fmetricid");
        FIELD_MAP.put(SysDimensionEnum.InternalCompany.getNumber(), "ficid");
    }

    /** The system dimensions with a fixed fact table column, except the optional internal company. */
    public static final List<String> DEFAULT_EPM_FIX_DIMENSION;

    static {
        List<String> fixed = new ArrayList<>(FIELD_MAP.keySet());
        fixed.remove(SysDimensionEnum.InternalCompany.getNumber());
        DEFAULT_EPM_FIX_DIMENSION = Collections.unmodifiableList(fixed);
    }

    private OlapConstant() {
    }

    /** Dimension number to fact table column. */
    public static Map<String, String> getFieldMap() {
        return Collections.unmodifiableMap(FIELD_MAP);
    }
}
