/*
 * Answers a rule-driven query: filters the request by read permission, narrows its rules to those
 * in scope, and has OlapManager.algoCalc compute the cells. Each step is timed in the instance's
 * Stats object, which is logged before returning. When permission filtering returns null, the
 * query stops with an empty list. setFilterPermRead can switch off permission filtering.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

import org.apache.commons.collections4.CollectionUtils;

public class QueryBizTemplate {

    private static final Log log = LogFactory.getLog(QueryBizTemplate.class);
    /**
     * On by default, so reads are filtered by permission unless turned off.
     */
    private boolean filterPermRead = true;

    private Stats stats = new Stats("QueryBizTemplate");

    public static QueryBizTemplate newInstance(){return new QueryBizTemplate();}
    private QueryBizTemplate(){}

    public final List<BGCell> doService(AlgoCalcRequest request) {
        log.info(StrUtils.format("QueryBizTemplate,request: {}", request.toString()));

        Stats.StatItem filterPermRead = stats.createStatItem("filterPermRead");
        AlgoCalcRequest filterReq = filterPermRead(request);
        filterPermRead.close();
        // A null filtered request means nothing is readable, so no calculation is run.
        if(filterReq == null) {
            return Collections.emptyList();
        }
        // No leaf filter is passed here, unlike the calculation template, so rules on any member
        // level stay in scope. An empty result is still stored, and the query still runs.
        if (request.getOptions().getNeedFilterRule() && CollectionUtils.isNotEmpty(request.getRules())){
            List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), request.getRules(), null);
            if (ruleDtos.isEmpty()){
                filterPermRead.append("rule is not in scope.");
            }
            request.setRules(ruleDtos);
        }

        Stats.StatItem queryData = stats.createStatItem("queryData");
        // The query runs on the permission-filtered request, not on the original one.
        List<BGCell> bgCells = queryData(filterReq);
        queryData.close();

        stats.appendMessage(
                StrUtils.format("result size:{},results sampling:{}",
                        bgCells.size(), bgCells.isEmpty() ? "null": bgCells.get(0).toString())
        );
        log.info(stats.toString("budget-olap-log:"));

        return bgCells;
    }

    /**
     * With filtering off, the same request object comes back unchanged.
     */
    public AlgoCalcRequest filterPermRead(AlgoCalcRequest request){
        if (filterPermRead) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
            return AlgoCalcUtils.filterPermRead(request, modelCache);
        }
        return request;
    }


    private List<BGCell> queryData(AlgoCalcRequest req){
        return OlapManager.getInstance().algoCalc(req);
    }

    public void setFilterPermRead(boolean filterPermRead) {
        this.filterPermRead = filterPermRead;
    }
}
