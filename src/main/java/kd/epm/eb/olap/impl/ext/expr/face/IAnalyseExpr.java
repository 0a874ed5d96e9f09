/*
 * Contract for quick-analysis expressions: a parser injects the model cache helper, common member
 * map, data row map and params through the setters. getMetas then reports the members an
 * expression needs, and calc derives one cell's value from the other cells.
 */
package kd.epm.eb.olap.impl.ext.expr.face;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 分析表达式接口
 *
 */
public interface IAnalyseExpr {

    void setModelCacheHelper(IModelCacheHelper modelCacheHelper);

    IModelCacheHelper getModelCacheHelper();

    void setCommMemberMap(Map<String, String> commMemberMap);

    Map<String, String> getCommMemberMap();

    void setDataRowMap(Map<String, IDataRow> dataRowMap);

    Map<String, IDataRow> getDataRowMap();

    void setParams(List<String> params);

    List<String> getParams();

    /**
     * In the shown implementations this maps a dimension number to member numbers, and it may be
     * null.
     */
    Map<String, Set<String>> getMetas();

    /**
     * 表达式计算
     * @param currKey  当前单元格metas
     * @param membersKeys 所有单元格metas
     * @param dimIndexMap  所有单元格维度对应当前单元格维度位置
     * @return
     */
    BigDecimal calc(MembersKey currKey,
                    Map<MembersKey, IKDCell> membersKeys,
                    Map<String, Integer> dimIndexMap);

}
