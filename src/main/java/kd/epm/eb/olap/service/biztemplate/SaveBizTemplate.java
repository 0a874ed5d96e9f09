/*
 * Saves a batch of cells for a model and dataset. It filters the batch by write permission, then
 * either saves it as is in incremental mode or reads the stored values first and saves only new or
 * changed cells. filterPermWrite, checkDataLock and incr are set before doService, and the last
 * two are passed on to OlapManager.saveList. Steps are timed in the instance's Stats object and
 * logged before returning.
 */
package kd.epm.eb.olap.service.biztemplate;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;

public class SaveBizTemplate {

    private  static final Log log = LogFactory.getLog(SaveBizTemplate.class);

    private boolean filterPermWrite = true;
    /**
     * Passed to saveList on both paths; it is on by default.
     */
    private boolean checkDataLock = true;

    /**
     * 表示直接保存增量数据,不需要和老数据进行比较
     */
    private boolean incr = false;
    private Stats stats = new Stats("SaveBizTemplate");

    public static SaveBizTemplate newInstance(){return new SaveBizTemplate();}

    private SaveBizTemplate(){}
    public final List<BGCell> doService(SaveRequest request){
        // An empty batch returns before any logging or permission check.
        if (CollectionUtils.isEmpty(request.getDatas())) {
            return Collections.emptyList();
        }
        log.info(StrUtils.format("SaveBizTemplate,request: {}", request.toString()));
        stats.appendMessage(StrUtils.format("save data sampling: {}", request.getDatas().get(0)));

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Stats.StatItem filterPermWrite = stats.createStatItem("filterPermWrite");
        // Returns nothing, so any filtering acts on the request itself; saveData therefore checks
        // for an empty batch again.
        filterPermWrite(request, modelCache);
        filterPermWrite.close();

        Stats.StatItem saveData = stats.createStatItem("saveData");
        List<BGCell> bgCells = saveData(request, modelCache);
        saveData.close();

        stats.appendMessage(StrUtils.format("result size:{},results sampling:{}", bgCells.size(), bgCells.isEmpty() ? "null": bgCells.get(0).toString()));
        log.info(stats.toString("budget-olap-log:"));
        return bgCells;
    }

    public void filterPermWrite(SaveRequest request, IModelCacheHelper modelCache) {
        if(filterPermWrite) {
            AlgoCalcUtils.filterPermWrite(request, modelCache);
        }
    }

    /**
     * Outside incremental mode, one query covers every member value seen per dimension across the
     * batch. Example: cells {A1, E1} and {A2, E2} query A1 and A2 against E1 and E2, four
     * combinations. The batch is then reduced to new or changed cells before saving.
     */
    private List<BGCell> saveData(SaveRequest request, IModelCacheHelper modelCache){
        if (request.getDatas().isEmpty()) {
            return Collections.emptyList();
        }
        if (incr) {
            return OlapManager.getInstance().saveList(request, checkDataLock, incr);
        }

        Map<String, Set<String>> queryInfo = Maps.newHashMap();
        for (BGCell data : request.getDatas()) {
            // Linked sets drop repeated members while keeping first-seen order.
            data.getMemberMap().forEach((k, v) -> queryInfo.computeIfAbsent(k, v1 -> Sets.newLinkedHashSet()).add(v));
        }

        QueryRequest oldReq = new QueryRequest(request.getModelId(), request.getDatasetId(), queryInfo);
        List<BGCell> oldCells = OlapManager.getInstance().queryList(oldReq);

        List<BGCell> changeCells = AlgoCalcUtils.getOnlyNewChangeCell(oldCells, request.getDatas(),
                modelCache.getDimensionList(request.getDatasetId()));

        // The request's data is replaced, so the caller's request object now holds only the
        // changed cells.
        request.setDatas(changeCells);
        return OlapManager.getInstance().saveList(request, checkDataLock, incr);
    }

    public void setFilterPermWrite(boolean filterPermWrite) {
        this.filterPermWrite = filterPermWrite;
    }

    public void setCheckDataLock(boolean checkDataLock) {
        this.checkDataLock = checkDataLock;
    }

    public void setIncr(boolean incr) {
        this.incr = incr;
    }
}
