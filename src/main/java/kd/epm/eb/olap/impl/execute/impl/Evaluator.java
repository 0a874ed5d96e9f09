/*
 * Context for IExpress.analyzeRange. It holds the rule, model cache, data set, dimension numbers
 * and a partition dimension. It also keeps a cache of range maps keyed by member key. Range
 * analysis can store a result with collectMap, test for it with hasCollect and read it with
 * getCollect. clearCollect empties the cache, which otherwise lasts as long as the evaluator.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class Evaluator {

    private String partDimension;

    private RuleDto ruleDto;
    
    private IModelCacheHelper modelCache;
    
    private String[] dimensionNum;
    
    private Dataset dataSet;
    
    /**
     * Maps a member key to its dimension-to-members range; a later collectMap for the same key
     * replaces the earlier map.
     */
    private Map<String, Map<String, Set<String>>> hasCollectMap = new HashMap<>(16);
    
    


    /**
     * The cache is not set here; it always starts empty for a new evaluator.
     */
    public Evaluator(String partDimension, RuleDto ruleDto, IModelCacheHelper modelCache,
                     String[] dimensionNum, Dataset dataSet) {
        this.partDimension = partDimension;
        this.ruleDto = ruleDto;
        this.modelCache = modelCache;
        this.dimensionNum = dimensionNum;
        this.dataSet = dataSet;
    }

    public String getPartDimension() {
        return partDimension;
    }

    public void setPartDimension(String partDimension) {
        this.partDimension = partDimension;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public String[] getDimensionNum() {
        return dimensionNum;
    }

    public void setDimensionNum(String[] dimensionNum) {
        this.dimensionNum = dimensionNum;
    }

    public Dataset getDataSet() {
        return dataSet;
    }

    public void setDataSet(Dataset dataSet) {
        this.dataSet = dataSet;
    }

    public void collectMap(String memberKey, Map<String,Set<String>> map) {
        // Stores the caller's map itself, so later changes to that map show up in getCollect.
        hasCollectMap.put(memberKey,map);
    }

    public void clearCollect() {
        hasCollectMap.clear();
    }
    
    public boolean hasCollect(String memberKey) {
        // Tests the key, not the value, so a key stored with a null map reports true. getCollect
        // then returns null, just as it does for an absent key.
        return hasCollectMap.containsKey(memberKey);
    }
    
    public Map<String,Set<String>> getCollect(String memberKey) {
        return hasCollectMap.get(memberKey);
    }
}
