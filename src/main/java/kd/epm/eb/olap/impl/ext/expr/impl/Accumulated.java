/*
 * Accumulates over periods. getMetas collects, once, every budget period member that
 * BgPeriodHelper.compareType matches with a target period and that compareTo places not after it.
 * The inherited AbstractAccumulated.calc then sums the cells of those periods. The target period
 * comes from the data row named by the first param: its BudgetPeriod meta, or else the value in
 * the common member map, shifted by the row's lead.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 当年累计
 *
 */
public class Accumulated extends AbstractAccumulated {

    @Override
    public Map<String, Set<String>> getMetas() {
        if (metas == null) {
            // Created before any checks, so an empty map is cached when nothing is found and
            // getMetas does not retry.
            metas = Maps.newLinkedHashMap();
            if (!getParams().isEmpty()) {
                String dataRowKey = getParams().get(0);
                IDataRow dataRow = getDataRowMap().get(dataRowKey);
                if (dataRow != null) {
                    String periodNumber = dataRow.getMetas().get(SysDimensionEnum.BudgetPeriod.getNumber());
                    if (periodNumber == null && getCommMemberMap() != null) {
                        periodNumber = getCommMemberMap().get(SysDimensionEnum.BudgetPeriod.getNumber());
                    }

                    PeriodLeadUtils.PeriodLead ctp = PeriodLeadUtils.parse(dataRow.getLead());
                    // A lead that doesn't parse leaves the period unshifted; a shifted period that
                    // isn't a member of the model is replaced by null.
                    if (ctp != null) {
                        String _leadNumber = PeriodLeadUtils.get(periodNumber, ctp);
                        if (getModelCacheHelper().getMember(SysDimensionEnum.BudgetPeriod.getNumber(), _leadNumber) != null) {
                            periodNumber = _leadNumber;
                        } else {
                            periodNumber = null;
                        }
                    }

                    BgPeriodHelper.PeriodType periodType = BgPeriodHelper.parse(periodNumber);
                    if (periodType != null) {
                        Set<String> members = metas.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), f -> Sets.newHashSet());
                        Dimension periodDim = getModelCacheHelper().getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
                        for (Member member : periodDim.getAllMembers()) {
                            // Both tests must hold: the member matches the target by compareType,
                            // and compareTo against the target is at most zero.
                            if (BgPeriodHelper.compareType(member.getNumber(), periodNumber)
                                    && BgPeriodHelper.compareTo(member.getNumber(), periodNumber) <= 0) {
                                members.add(member.getNumber());
                            }
                        }
                    }
                }
            }
        }
        return metas;
    }

    /**
     * Adds nothing to the inherited sum.
     */
    @Override
    public BigDecimal calc(MembersKey currKey, Map<MembersKey, IKDCell> membersKeys, Map<String, Integer> dimIndexMap) {
        return super.calc(currKey, membersKeys, dimIndexMap);
    }
}
