/*
 * Works out which budget period members a year-to-date figure needs and caches them in metas,
 * leaving the summing to the inherited calc. The period comes from the data row named by the first
 * parameter, or else from the common member map, and is shifted by the row's lead when it has one.
 * It then expands to every period of the same type and year from 1 up to the current one, or to
 * the period itself for type 1.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 年累计,期间为年时取本身,否则取年初至当前期间的所有期间成员
 */
public class YearAccumulated extends AbstractAccumulated{

    @Override
    public Map<String, Set<String>> getMetas() {
        // Computed once. Later calls return the cached map even if the params or data rows have
        // changed since.
        if(metas==null){
            metas = Maps.newHashMap();
            if(getParams().isEmpty()){
                return metas;
            }
            String dataRowKey = getParams().get(0);
            IDataRow dataRow = getDataRowMap().get(dataRowKey);
            if(dataRow==null){
                return metas;
            }

            String periodNumber = dataRow.getMetas().get(SysDimensionEnum.BudgetPeriod.getNumber());
            // Falls back to the common members only when the row fixes no period; the common map
            // itself may be null.
            if(periodNumber==null && getCommMemberMap()!=null){
                periodNumber = getCommMemberMap().get(SysDimensionEnum.BudgetPeriod.getNumber());
            }

            PeriodLeadUtils.PeriodLead ctp = PeriodLeadUtils.parse(dataRow.getLead());
            // A lead that lands on no known budget period member clears the period, so parse gets
            // null and no members are added.
            if(ctp!=null) {
                String _leadNumber = PeriodLeadUtils.get(periodNumber, ctp);
                if(this.getModelCacheHelper().getMember(SysDimensionEnum.BudgetPeriod.getNumber(), _leadNumber)!=null){
                    periodNumber = _leadNumber;
                }else{
                    periodNumber = null;
                }
            }

            BgPeriodHelper.PeriodType periodType = BgPeriodHelper.parse(periodNumber);
            if(periodType!=null){
                Set<String> members = metas.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), f->Sets.newHashSet());
                // Type 1 is the case the class comment treats as a whole year, so only the period
                // itself is needed.
                if(periodType.getType()==1){
                    members.add(periodNumber);
                }else {
                    // Example: a period with index 3 adds indexes 1, 2 and 3 of the same type and
                    // year. Numbers that toPeriodNumber cannot build are skipped.
                    int end = periodType.getPeriod();
                    for(int begin = 1; begin <= end; begin++){
                        periodNumber = BgPeriodHelper.toPeriodNumber(BgPeriodHelper.PeriodType.of(periodType.getType(), periodType.getYear(), begin));
                        if(periodNumber!=null){
                            members.add(periodNumber);
                        }
                    }
                }
            }
        }
        return metas;
    }

    /**
     * 对应维度成员下的计算
     */
    @Override
    public BigDecimal calc(MembersKey currKey, Map<MembersKey, IKDCell> membersKeys, Map<String,Integer> dimIndexMap) {
        return super.calc(currKey,membersKeys,dimIndexMap);
    }
}
