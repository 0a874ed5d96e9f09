/*
 * Holds one analysis column of a data query: its dimension members, extra calculation members,
 * lead, type and expression. It also keeps a cache of parsed expressions keyed by member
 * combination. getExtMetas parses a CUSTOM column's expression once for each member combination
 * and stores the results. getExpr later finds the right one for a cell by rebuilding the same
 * comma-joined key from the cell's members. Both keys rely on the same order, metas dimensions
 * first and calcMates dimensions second, which the linked maps keep in insertion order.
 */
package kd.epm.eb.olap.impl.metadata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.AnalyseExprParse;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;

/**
 * 数据查询参数-数据分析列（数据分析列）
 */
public class DataRow implements IDataRow,Serializable{

    /**
     * 数据分析列index
     */
    private String index=null;

    @Override
    public void setIndex(String index) {
        this.index=index;
    }

    @Override
    public String getIndex() {
        return this.index;
    }

    /**
     * 数据分析列关联id(参考列)
     */
    private String refIndex=null;
    @Override
    public void setRefIndex(String refIndex) {
        this.refIndex=refIndex;
    }
    @Override
    public String getRefIndex() {
        return this.refIndex;
    }

    /**
     * 数据分析列维度元数据
     */
    private Map<String,String> metas= Maps.newLinkedHashMap();

    @Override
    public void setMetas(Map<String, String> metas) {
        // Entries are copied into the existing map, so later changes to the caller's map are not
        // seen here; null just empties it.
        this.metas.clear();
        if(metas!=null){
            this.metas.putAll(metas);
        }
    }

    @Override
    public Map<String, String> getMetas() {
        // Returns the live map, so changes made by callers alter this column.
        return metas;
    }

    /**
     * 当前选中的数据行维度元数据
     */
    private Map<String,Set<String>> calcMates=Maps.newLinkedHashMap();

    @Override
    public void addCalcMetas(String calcDim, String calcMember) {
        // A null dimension or member is ignored without error.
        if(calcDim==null||calcMember==null){
            return;
        }
        Set<String> members = calcMates.computeIfAbsent(calcDim, f-> Sets.newLinkedHashSet());
        members.add(calcMember);
    }

    @Override
    public Map<String, Set<String>> getCalcMetas() {
        return this.calcMates;
    }

    /**
     * 维度对应的表达式
     */
    private Map<String, IAnalyseExpr> expressions=Maps.newLinkedHashMap();

    /**
     * 获取所有表达式,用于行上其他列、列上其他行、通用维度上选中当前与解析所有表达式的元数据
     */
    @Override
    public Map<String, IAnalyseExpr> getExpressions() {
        return expressions;
    }


    @Override
    public IAnalyseExpr getExpr(MembersKey key, Map<String,Integer> dimIndexMap) {
        if(key==null || key.getKeys()==null || dimIndexMap==null){
            return null;
        }
        List<String> keys = Lists.newLinkedList();
        for(String dimension : getMetas().keySet()){
            // Each member sits in the key array at its dimension's index plus one.
            keys.add((String) key.getKeys()[dimIndexMap.get(dimension)+1]);
        }
        for(String dimension : calcMates.keySet()){
            keys.add((String) key.getKeys()[dimIndexMap.get(dimension)+1]);
        }
        // Example: metas dimensions A and B plus calc dimension C, with cell members a1, b2 and
        // c3, look up "a1,b2,c3". No match gives null.
        return getExpressions().get(StringUtils.join(keys, ','));
    }

    /**
     * 解析计算维度表达式成员
     */
    @Override
    public Map<String, Set<String>> getExtMetas(IModelCacheHelper modelCacheHelper, Map<String, IDataRow> dataRowMap, Map<String, String> commMemberMap) {
        // Only CUSTOM columns have expressions to parse. Other types return null rather than an
        // empty map.
        if(DataRowEnum.CUSTOM != this.getDataRowType()){
            return null;
        }
        DimMembers dimMembers = new DimMembers();
        for(Map.Entry<String, String> entry : getMetas().entrySet()){
            dimMembers.addMembers(entry.getKey(), StringUtils.asList(entry.getValue()));
        }
        for(Map.Entry<String, Set<String>> entry : getCalcMetas().entrySet()){
            dimMembers.addMembers(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        Map<String, Set<String>> metas = Maps.newLinkedHashMap();
        while(dimMembers.hasNext()){
            String[] members = dimMembers.next();
            //通用维度
            Map<String, String> _commMemberMap = Maps.newHashMapWithExpectedSize(commMemberMap.size());
            _commMemberMap.putAll(commMemberMap);
            for(int in = dimMembers.getDimensions().size(), i=0; i< in; i++){
                _commMemberMap.put(dimMembers.getDimensions().get(i), members[i]);
            }
            String key = StringUtils.join(members, ',');

            // Parsing happens only the first time a key is seen. A result already stored,
            // including one from an earlier call, is reused.
            IAnalyseExpr expr = this.getExpressions().computeIfAbsent(key, f->
                     AnalyseExprParse.parse(this, modelCacheHelper, dataRowMap, _commMemberMap)
            );
            if(expr!=null){
                Map<String, Set<String>> _metas = expr.getMetas();
                if(_metas!=null){
                    for(Map.Entry<String, Set<String>> entry : _metas.entrySet()){
                        // Members of one dimension from all expressions are merged into a single
                        // set.
                        if(metas.containsKey(entry.getKey())){
                            metas.get(entry.getKey()).addAll(entry.getValue());
                        }else{
                            metas.put(entry.getKey(), new HashSet<>(entry.getValue()));
                        }
                    }
                }
            }
        }

        //去掉空表达式
        if(!this.getExpressions().isEmpty()){
            Set<String> removes = Sets.newHashSetWithExpectedSize(this.getExpressions().size());
            for(Map.Entry<String, IAnalyseExpr> entry: this.getExpressions().entrySet()){
                if(entry.getValue() instanceof EmptyExpr){
                    removes.add(entry.getKey());
                }
            }
            for(String _key : removes){
                this.getExpressions().remove(_key);
            }
        }

        return metas;
    }

    /**
     * 标准视图-当前数据分析列行维度对应的视图id,用于明细
     */
    private Map<String, Long> dimensionViews = Maps.newHashMapWithExpectedSize(16);

    @Override
    public Map<String, Long> getDimensionViews() {
        return dimensionViews;
    }

    @Override
    public void setDimensionViews(Map<String, Long> dimensionViews) {
        // Stores the given map itself, which may be null.
        this.dimensionViews = dimensionViews;
    }

    /**
     * SRC,例 AC2021-lastIP,AC2021,lastIP
     */
    private String lead = null;

    @Override
    public void setLead(String lead) {
        this.lead = lead;
    }

    @Override
    public String getLead() {
        return lead;
    }

    /**
     * 数据分析列类型,于DATA迭代,其他根据DATA计算
     */
    private DataRowEnum type = DataRowEnum.DATA;

    @Override
    public void setDataRowType(DataRowEnum type) {
        this.type=type;
    }

    @Override
    public DataRowEnum getDataRowType() {
        return this.type;
    }

    /**
     * 数据分析列表达式
     */
    private String expression=null;

    @Override
    public void setExpression(String expression) {
        this.expression=expression;
    }
    @Override
    public String getExpression() {
        return this.expression;
    }

    @Override
    public IDataRow copy(){
        // Metas and calc members are copied into new collections and dimension views into a new
        // map, but the parsed expression objects are shared with the clone.
        IDataRow clone = new DataRow();
        clone.setIndex(getIndex());
        clone.setRefIndex(getRefIndex());
        clone.setLead(getLead());
        clone.setMetas(getMetas());
        getCalcMetas().forEach((calcDim, calcMembers) -> calcMembers.forEach(calcMember -> clone.addCalcMetas(calcDim, calcMember)));
        clone.getExpressions().putAll(getExpressions());
        clone.setDataRowType(getDataRowType());
        clone.setExpression(getExpression());
        clone.setDimensionViews(getDimensionViews() != null ? Maps.newHashMap(getDimensionViews()) : null);
        return clone;
    }
}
