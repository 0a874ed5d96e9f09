/*
 * Replaces the single-lead lookup inherited from AbstractLeadExpr with a sum: for the current cell
 * key it substitutes each period listed by getMetas in turn and adds up the values of the cells
 * found.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.api.metadata.IKDCell;

public abstract class AbstractAccumulated extends AbstractLeadExpr {

    @Override
    public BigDecimal calc(MembersKey currKey, Map<MembersKey, IKDCell> membersKeys, Map<String, Integer> dimIndexMap) {
        if (currKey == null || membersKeys == null || dimIndexMap == null) {
            return null;
        }
        Integer periodIndex = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (periodIndex == null) {
            log.warn("YearOnYear calc error. periodIndex is null.");
            return null;
        }
        BigDecimal value = null;
        Object[] metas = currKey.getKeys();
        // The period sits one slot past its dimIndexMap position in the key array, so the array
        // must be longer than that; otherwise the result is null.
        if (metas != null && metas.length > periodIndex + 1) {
            Set<String> periods = getMetas().get(SysDimensionEnum.BudgetPeriod.getNumber());
            if (periods != null) {
                for (String period : periods) {
                    // A fresh copy per period leaves the array of currKey unchanged.
                    Object[] _metas = new Object[metas.length];
                    System.arraycopy(metas, 0, _metas, 0, metas.length);
                    _metas[periodIndex + 1] = period;
                    IKDCell cell = membersKeys.get(new MembersKey(_metas));
                    if (cell != null && cell.getValue().getDecimal() != null) {
                        // value stays null until some cell has a decimal, so no data gives null
                        // rather than zero; periods with values 5 and none sum to 5.
                        if (value == null) {
                            value = BigDecimal.ZERO;
                        }
                        value = value.add(cell.getValue().getDecimal());
                    }
                }
            }
        }
        return value;
    }
}
