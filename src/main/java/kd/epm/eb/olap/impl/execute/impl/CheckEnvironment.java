/*
 * Mutable context carried through expression validation in IExpress.doCheck. It holds flags about
 * the enclosing expression, the model and data set in scope, and collections that checks fill as
 * they run. The model cache, member property cache and the data set's dimension numbers load
 * lazily on first access and are then kept. So modelId and dataSetId must be set before those
 * getters are first called, and changing the ids afterwards does not refresh the cached values.
 * Every other field is a plain property defaulting to false, 0 or null, except isFirst, which
 * starts true and is not lazily loaded.
 */
package kd.epm.eb.olap.impl.execute.impl;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.olap.impl.execute.face.IExpress;

public class CheckEnvironment {

    private boolean isFirst = true;
    private boolean parentsHasSumFun;
    /**
     * 所有sumRange函数中第一个参数非CalcDimensionMember的对象
     */
    private Set<String> sumMemberSelectDimensions = new HashSet<>(16);
    private boolean returnBoolean;
    private boolean andOr;
    private IExpress parentExpress;
    private long modelId;
    private Long dataSetId;
    private Set<String> currentDataSetDimSet;
    private IModelCacheHelper modelCache;
    private MemberPropCache memberPropCache;
    private String mainDimNumber;
    private Map<String, FormulaPojo> formulaPojoMap;
    private Set<String> needDependCalcMember;

    /**
     * Filled through addFunKeyRefMemKey; a repeated function key replaces the member key stored
     * earlier.
     */
    private Map<String, String> funKeyRefMemKeyMap = Maps.newHashMapWithExpectedSize(1);

    private boolean enable;
    private Map<String, IRuleFunction> functionMap;

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    public boolean isParentsHasSumFun() {
        return parentsHasSumFun;
    }

    public void setParentsHasSumFun(boolean parentsHasSumFun) {
        this.parentsHasSumFun = parentsHasSumFun;
    }

    public Set<String> getNeedDependCalcMember() {
        return needDependCalcMember;
    }

    public void setNeedDependCalcMember(Set<String> needDependCalcMember) {
        this.needDependCalcMember = needDependCalcMember;
    }

    public boolean isReturnBoolean() {
        return returnBoolean;
    }

    public void setReturnBoolean(boolean returnBoolean) {
        this.returnBoolean = returnBoolean;
    }

    public boolean isAndOr() {
        return andOr;
    }

    public void setAndOr(boolean andOr) {
        this.andOr = andOr;
    }

    public IExpress getParentExpress() {
        return parentExpress;
    }

    public void setParentExpress(IExpress parentExpress) {
        this.parentExpress = parentExpress;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public IModelCacheHelper getModelCache() {
        if (modelCache == null) {
            // Looked up once from the current modelId; a modelId never set is still 0 here.
            modelCache = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCache;
    }

    public MemberPropCache getMemberPropCache() {
        if (memberPropCache == null) {
            // Same one-time lookup by modelId as the model cache, cached separately.
            memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        }
        return memberPropCache;
    }

    public Set<String> getSumMemberSelectDimensions() {
        return sumMemberSelectDimensions;
    }

    public Set<String> getCurrentDataSetDimSet() {
        if (currentDataSetDimSet == null) {
            // Uses getModelCache, so it also depends on modelId being set; a null dataSetId is
            // passed on unchanged.
            List<Dimension> dimensionList = this.getModelCache().getDimensionList(this.dataSetId);
            // Keeps only dimension numbers; for example, dimensions numbered Account and Period
            // give the set {Account, Period}, with duplicates collapsed.
            currentDataSetDimSet = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        }
        return currentDataSetDimSet;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public Map<String, FormulaPojo> getFormulaPojoMap() {
        return formulaPojoMap;
    }

    public void setFormulaPojoMap(Map<String, FormulaPojo> formulaPojoMap) {
        this.formulaPojoMap = formulaPojoMap;
    }

    public void addFunKeyRefMemKey(String funKey, String memKey) {
        funKeyRefMemKeyMap.put(funKey, memKey);
    }

    public Map<String, String> getFunKeyRefMemKeyMap() {
        // Returns the live map, so callers see every later addFunKeyRefMemKey.
        return funKeyRefMemKeyMap;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setFunctionMap(Map<String, IRuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public Map<String, IRuleFunction> getFunctionMap() {
        return functionMap;
    }
}
