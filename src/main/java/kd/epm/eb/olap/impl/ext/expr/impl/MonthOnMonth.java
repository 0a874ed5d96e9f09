/*
 * Computes the relative change of a cell against a lead period: current minus lead, divided by
 * lead, at 10 decimals rounded half up. getMetas resolves the row's period, shifts it by the row's
 * own lead if it has one and then by PeriodLeadUtils.getCTPLead, and keeps the result only if the
 * model has that member. It stores the result in leads under the unshifted period and lists it in
 * metas. calc depends on getMetas having run first, because that call sets pCtp and fills leads.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 环比
 *
 */
public class MonthOnMonth extends AbstractLeadExpr {

    /**
     * Set as a side effect inside the leads computation; when not null, calc reads the current
     * value from the key shifted by this lead instead of from currKey itself.
     */
    private PeriodLeadUtils.PeriodLead pCtp = null;

    @Override
    public Map<String, Set<String>> getMetas() {
        if (metas == null) {
            metas = Maps.newHashMap();
            if (!getParams().isEmpty()) {
                String dataRowKey = getParams().get(0);
                IDataRow dataRow = getDataRowMap().get(dataRowKey);
                if (dataRow != null) {
                    String _periodNumber = dataRow.getMetas().get(SysDimensionEnum.BudgetPeriod.getNumber());
                    if (_periodNumber == null && getCommMemberMap() != null) {
                        _periodNumber = getCommMemberMap().get(SysDimensionEnum.BudgetPeriod.getNumber());
                    }
                    final String periodNumber = _periodNumber;
                    if (StringUtils.isNotEmpty(periodNumber)) {
                        // A null from the function stores nothing in leads, so the current period
                        // gets no lead and calc returns null.
                        String leadNumber = getLeads().computeIfAbsent(periodNumber, f -> {
                            String _leadNumber = periodNumber;
                            if (StringUtils.isNotEmpty(dataRow.getLead())) {
                                pCtp = PeriodLeadUtils.parse(dataRow.getLead());
                                if (pCtp != null) {
                                    _leadNumber = PeriodLeadUtils.get(_leadNumber, pCtp);
                                }
                            }
                            PeriodLeadUtils.PeriodLead ctp = PeriodLeadUtils.getCTPLead();
                            // When getCTPLead gives null, no lead is kept, even if the row's own
                            // lead was applied.
                            if (ctp != null) {
                                _leadNumber = PeriodLeadUtils.get(_leadNumber, ctp);
                                if (getModelCacheHelper().getMember(SysDimensionEnum.BudgetPeriod.getNumber(), _leadNumber) != null) {
                                    return _leadNumber;
                                }
                            }
                            return null;
                        });

                        if (leadNumber != null) {
                            Set<String> members = metas.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), f -> Sets.newHashSet());
                            members.add(leadNumber);
                        }
                    }
                }
            }
        }
        return metas;
    }

    @Override
    public BigDecimal calc(MembersKey currKey,
                           Map<MembersKey, IKDCell> membersKeys,
                           Map<String, Integer> dimIndexMap) {
        if (currKey == null || membersKeys == null || dimIndexMap == null) {
            return null;
        }
        BigDecimal currValue = null;
        IKDCell currCell;
        if (pCtp != null) {
            currCell = membersKeys.get(leadPeriod(currKey, pCtp, dimIndexMap));
        } else {
            currCell = membersKeys.get(currKey);
        }

        if (currCell != null && currCell.getValue().getDecimal() != null) {
            currValue = currCell.getValue().getDecimal();
        }

        // Uses the leads entry for the period in currKey, which getMetas stored under the
        // unshifted period.
        BigDecimal leadValue = super.calc(currKey, membersKeys, dimIndexMap);

        // For a current value of 120 and a lead of 100 this gives 20 / 100 = 0.2000000000; a
        // missing value or a zero lead gives null.
        if (currValue != null && leadValue != null && leadValue.compareTo(BigDecimal.ZERO) != 0) {
            return currValue.subtract(leadValue).divide(leadValue, 10, BigDecimal.ROUND_HALF_UP);
        }
        return null;
    }
}
