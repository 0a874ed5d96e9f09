/*
 * Context passed to IExpress.toMdx and toShrekString while a rule expression is rendered. It
 * carries rule right-item lookups, fixed dimensions, the current calc and main dimension numbers,
 * and function definitions. It also carries the model cache and id, left-side members, other
 * cubes' fixed dimensions, and the rule. Most fields are plain properties. dimAttributeList only
 * accumulates through addDimAttribute. analyzeViewMap falls back to an empty map when unset.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

public class Environment {

    private Map<String, RuleRightItemDto> ruleRightItemDtoMap;
    /**
     * 固定维度 , 用于 自定义维度【ReportDimensionAssist】? 不可以被修改
     */
    private Set<String> fixDimension;
    /**
     * IsCurrentMember 传递下来的
     */
    private String calcDimNumber;
    /**
     * 主 维度成员， 可被修改,用于 CalcDimensionMember 中
     */
    private String mainDimNumber;

    private Map<String, RuleFunction> functionMap;

    /**
     * Leaves every field at its default: null, false, or an empty dimAttributeList. Callers must
     * set whatever the rendered expressions read.
     */
    public Environment() {

    }

    /**
     * Sets eight fields; leftMembers, otherCubeFixDimension, analyzeViewMap, sumFunMember and
     * ruleDto stay unset.
     */
    public Environment(Map<String, RuleRightItemDto> ruleRightItemDtoMap, Set<String> fixDimension, String calcDimNumber, String mainDimNumber, Map<String, RuleFunction> functionMap, boolean isCondition, IModelCacheHelper modelCache, Long bizModelId) {
        this.ruleRightItemDtoMap = ruleRightItemDtoMap;
        this.fixDimension = fixDimension;
        this.calcDimNumber = calcDimNumber;
        this.mainDimNumber = mainDimNumber;
        this.functionMap = functionMap;
        // Field initializers, including isCondition = false declared below, run before this body,
        // so the argument passed here is the value that remains.
        this.isCondition = isCondition;
        this.modelCache = modelCache;
        this.bizModelId = bizModelId;
    }

    /**
     * 当前规则是否为条件规则，在为true时，变量维度的成员过滤，需要忽略变量维度自身。<br/>
     * 防止要计算的单元格无法自行放开。<br/>
     * 有些会根据变量维度做过滤。
     */
    private boolean isCondition = false;

    private IModelCacheHelper modelCache;

    private Long bizModelId;

    /**
     * Keyed by dimension number as a String, with a set of member strings each; read back as
     * given, with no copy made.
     */
    private Map<String, Set<String>> leftMembers;

    /**
     * 其它模型中的固定维度 key=对应模型的id
     */
    private Map<Long, Set<String>> otherCubeFixDimension;

    /**
     * 标记 SetAnalysis 的 View 中用到的信息 ,目前只用在 GetAttribute 中。<br/>
     * 将 左侧的 动态维度，在规则中以这种 数据代替。<br/>
     * 以免废弃。
     */
    private Map<String, Long> analyzeViewMap;

    /**
     * Starts empty and grows only through addDimAttribute; duplicates are kept in insertion order.
     */
    private List<DimAttribute> dimAttributeList = new ArrayList<>(5);

    /**
     * 是否是 sumFun 使用的成员
     */
    private boolean sumFunMember;
    
    /**
     * 规则Dto
     */
    private RuleDto ruleDto;

    public void setCondition(boolean condition) {
        this.isCondition = condition;
    }

    public boolean isCondition() {
        return isCondition;
    }

    public String getCalcDimNumber() {
        return calcDimNumber;
    }

    public void setCalcDimNumber(String calcDimNumber) {
        this.calcDimNumber = calcDimNumber;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public Set<String> getFixDimension() {
        return fixDimension;
    }

    public void setFixDimension(Set<String> fixDimension) {
        this.fixDimension = fixDimension;
    }

    public Map<String, RuleRightItemDto> getRuleRightItemDtoMap() {
        return ruleRightItemDtoMap;
    }

    public void setRuleRightItemDtoMap(Map<String, RuleRightItemDto> ruleRightItemDtoMap) {
        this.ruleRightItemDtoMap = ruleRightItemDtoMap;
    }

    public Map<String, RuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, RuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return this.leftMembers;
    }

    public void setOtherCubeFixDimension(Map<Long, Set<String>> otherCubeFixDimension) {
        this.otherCubeFixDimension = otherCubeFixDimension;
    }

    public Map<Long, Set<String>> getOtherCubeFixDimension() {
        return otherCubeFixDimension;
    }

    public void addDimAttribute(String dimNumber, String attribute) {
        DimAttribute dimAttribute = new DimAttribute();
        dimAttribute.setDimNumber(dimNumber);
        dimAttribute.setAttribute(attribute);
        // Each call appends a new DimAttribute, even when the same pair is already present.
        this.dimAttributeList.add(dimAttribute);
    }

    public List<DimAttribute> getDimAttributeList() {
        // Returns the live list, so callers see later additions and can modify it.
        return this.dimAttributeList;
    }

    public void setAnalyzeViewMap(Map<String, Long> analyzeViewMap) {
        this.analyzeViewMap = analyzeViewMap;
    }

    public Map<String, Long> getAnalyzeViewMap() {
        if (this.analyzeViewMap == null) {
            // Collections.emptyMap is immutable, so putting into the returned map throws
            // UnsupportedOperationException unless a mutable map was set first. A null passed to
            // the setter later is replaced again on the next read.
            this.analyzeViewMap = Collections.emptyMap();
        }
        return this.analyzeViewMap;
    }

    public boolean isSumFunMember() {
        return sumFunMember;
    }

    public void setSumFunMember(boolean sumFunMember) {
        this.sumFunMember = sumFunMember;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }
}
