/*
 * Reads a cell from a shifted (lead) budget period. leadPeriod copies the current key, replaces
 * the period slot with a lead period and returns the new key, and calc looks that key up and
 * returns its decimal. One overload finds the lead in the leads map, which subclasses fill in
 * getMetas from a current period number to its lead; the other computes it with PeriodLeadUtils
 * from a PeriodLead. Both return null when the period position, the slot or the lead is missing.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * YearOnYear、MonthOnMonth
 *
 */
public abstract class AbstractLeadExpr extends AbstractExpr {

    /**
     * Linked map from a period number to its lead period number; it starts empty, so calc finds
     * nothing until a subclass fills it.
     */
    private Map<String, String> leads = Maps.newLinkedHashMap();

    protected Map<String, String> getLeads() {
        return leads;
    }

    @Override
    public BigDecimal calc(MembersKey currKey,
                           Map<MembersKey, IKDCell> membersKeys,
                           Map<String, Integer> dimIndexMap) {
        if (currKey == null || membersKeys == null || dimIndexMap == null) {
            return null;
        }
        BigDecimal leadValue = null;
        MembersKey leadKey = leadPeriod(currKey, dimIndexMap);
        if (leadKey != null) {
            IKDCell lead = membersKeys.get(leadKey);
            // Null when the shifted cell or its decimal is missing.
            if (lead != null && lead.getValue().getDecimal() != null) {
                leadValue = lead.getValue().getDecimal();
            }
        }
        return leadValue;
    }

    /**
     * 上期
     * @param currKey
     * @param dimIndexMap
     * @return
     */
    protected MembersKey leadPeriod(MembersKey currKey, Map<String, Integer> dimIndexMap) {
        if (currKey == null || dimIndexMap == null) {
            return null;
        }
        Integer index = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (index == null) {
            log.warn("YearOnYear calc error. periodIndex is null.");
            return null;
        }
        // The key array holds the period one slot past its dimIndexMap position; a position of 2
        // means slot 3.
        int periodIndex = index + 1;

        Object[] metas = currKey.getKeys();
        if (metas != null && metas.length > periodIndex) {
            Object[] clone = new Object[metas.length];
            System.arraycopy(metas, 0, clone, 0, metas.length);

            // The lookup uses the key's own period value, so a map entry must exist for exactly
            // that period.
            String leadPeriod = getLeads().get(metas[periodIndex]);
            if (leadPeriod != null) {
                clone[periodIndex] = leadPeriod;
                return new MembersKey(clone);
            }
        }
        return null;
    }

    protected MembersKey leadPeriod(MembersKey currKey, PeriodLeadUtils.PeriodLead pCtp, Map<String, Integer> dimIndexMap) {
        if (currKey == null || pCtp == null || dimIndexMap == null) {
            return null;
        }
        Integer index = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (index == null) {
            log.warn("YearOnYear calc error. periodIndex is null.");
            return null;
        }
        int periodIndex = index + 1;

        Object[] metas = currKey.getKeys();
        if (metas != null && metas.length > periodIndex) {
            Object[] clone = new Object[metas.length];
            System.arraycopy(metas, 0, clone, 0, metas.length);

            // The period slot must hold a String, because it is cast here.
            String leadPeriod = PeriodLeadUtils.get((String) metas[periodIndex], pCtp);
            if (leadPeriod != null) {
                clone[periodIndex] = leadPeriod;
                return new MembersKey(clone);
            }
        }
        return null;
    }
}
