/*
 * Describes one row of a drill query. It holds an index and a referenced index, a member number
 * per dimension, extra calculated members per dimension, expressions, per-dimension view ids, a
 * lead, a row type and an expression string. getExpr and getExtMetas need outside context: a
 * members key with dimension positions, or the model cache with the other rows and common members.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;

/**
 * 穿透查询的数据行
 */
public interface IDataRow {

	void setIndex(String index);

	String getIndex();

	void setRefIndex(String refIndex);

	String getRefIndex();

	void setMetas(Map<String, String> metas);

	/**
	 * 维度编码 -> 成员编码
	 */
	Map<String, String> getMetas();

	void addCalcMetas(String calcDim, String calcMember);

	Map<String, Set<String>> getCalcMetas();

	Map<String, IAnalyseExpr> getExpressions();

	IAnalyseExpr getExpr(MembersKey key, Map<String, Integer> dimIndexMap);

	Map<String, Set<String>> getExtMetas(IModelCacheHelper modelCacheHelper, Map<String, IDataRow> dataRowMap, Map<String, String> commMemberMap);

	Map<String, Long> getDimensionViews();

	void setDimensionViews(Map<String, Long> dimensionViews);

	void setLead(String lead);

	String getLead();

	void setDataRowType(DataRowEnum type);

	DataRowEnum getDataRowType();

	void setExpression(String expression);

	String getExpression();

	IDataRow copy();
}
