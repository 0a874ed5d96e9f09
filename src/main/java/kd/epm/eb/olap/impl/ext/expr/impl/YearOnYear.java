/*
 * Finds the prior-year counterpart of a data row's budget period and computes the growth rate of
 * the current value against it. getMetas takes the period from the referenced data row or the
 * common members and applies the row's own lead. It then shifts the period back by a lead that
 * depends on the period type, keeps the result only if the model has that member, and caches it in
 * leads by period number. calc later reads pCtp, which is set during that resolution, so getMetas
 * must run before calc for the row's lead to apply to the current value.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class YearOnYear extends AbstractLeadExpr{

    /**
     * Lead parsed from the data row. It is set inside getMetas and used by calc to move the
     * current key the same way.
     */
    private PeriodLeadUtils.PeriodLead pCtp=null;

    @Override
    public Map<String, Set<String>> getMetas() {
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

            String _periodNumber = dataRow.getMetas().get(SysDimensionEnum.BudgetPeriod.getNumber());
            if(_periodNumber==null && getCommMemberMap()!=null){
                _periodNumber = getCommMemberMap().get(SysDimensionEnum.BudgetPeriod.getNumber());
            }

            String periodNumber = _periodNumber;
            if(StringUtils.isNotEmpty(periodNumber)){
                // Resolved once per period number, and a cached null means no matching prior
                // period exists. On a cache hit the lambda does not run, so pCtp is not set again.
                String leadNumber = getLeads().computeIfAbsent(periodNumber, f->{
                    String _leadNumber = periodNumber;
                    //当前期间处理报表期间SRC
                    if(StringUtils.isNotEmpty(dataRow.getLead())){
                        pCtp = PeriodLeadUtils.parse(dataRow.getLead());
                        if(pCtp!=null){
                            _leadNumber = PeriodLeadUtils.get(_leadNumber, pCtp);
                        }
                    }
                    PeriodLeadUtils.PeriodLead ctp =PeriodLeadUtils.getCTPLead();
                    BgPeriodHelper.PeriodType type = BgPeriodHelper.parse(_leadNumber);
                    if(type==null){
                        return null;
                    }
                    // Offsets depend on the period type: type 2 goes back 2 periods, 3 goes back
                    // 4, 4 goes back 12, and 8 goes back 365 or 366. Any other type keeps the lead
                    // exactly as getCTPLead returned it.
                    switch(type.getType()){
                        case 2:
                            ctp.setLead(-2);
                            break;
                        case 3:
                            ctp.setLead(-4);
                            break;
                        case 4:
                            ctp.setLead(-12);
                            break;
                        case 8:
                            //上年同日至当日间含2月29日时为366天: 年内第60天(闰年2月29日)前看上一年, 否则看当年
                            if(PeriodUtils.isLeapYear(type.getPeriod() < 60 ? type.getYear() - 1 : type.getYear())){
                                ctp.setLead(-366);
                            }else{
                                ctp.setLead(-365);
                            }
                            break;
                    }
                    _leadNumber = PeriodLeadUtils.get(_leadNumber, ctp);
                    // Only a period that exists in the model is used; otherwise null is cached and
                    // no member is requested.
                    if(this.getModelCacheHelper().getMember(SysDimensionEnum.BudgetPeriod.getNumber(), _leadNumber)!=null){
                        return _leadNumber;
                    }else{
                        return null;
                    }
                });

                if(leadNumber!=null){
                    Set<String> members = metas.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), f->Sets.newHashSet());
                    members.add(leadNumber);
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
        if(currKey==null||membersKeys==null||dimIndexMap==null){
            return null;
        }

        BigDecimal currValue = null;
        IKDCell currCell;
        // With a row lead, the current cell is read at the shifted key, which matches the period
        // the lead was resolved from.
        if(pCtp!=null){
            currCell = membersKeys.get(leadPeriod(currKey, pCtp,dimIndexMap));
        }else {
            currCell = membersKeys.get(currKey);
        }
        if(currCell!=null && currCell.getValue().getDecimal() !=null){
            currValue = currCell.getValue().getDecimal();
        }
        // super.calc supplies the prior-period value.
        BigDecimal leadValue = super.calc(currKey,membersKeys,dimIndexMap);

        // A missing value on either side, or a zero prior value, gives null instead of a division
        // error.
        if(currValue==null || leadValue==null || leadValue.compareTo(BigDecimal.ZERO)==0){
            return null;
        }else {
            //(当前值-同期值)/同期值
            return currValue.subtract(leadValue).divide(leadValue, 10, BigDecimal.ROUND_HALF_UP);
        }

    }
}
