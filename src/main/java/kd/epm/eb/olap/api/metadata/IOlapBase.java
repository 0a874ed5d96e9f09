/*
 * Shared context for queries, saved data and drill queries. It holds the model, business model and
 * dataset ids, the model cache, the dimensions in use, each dimension's position and view, and
 * shortcuts to the organisation and account dimensions. CubeDataAddnew reads a cell's member
 * numbers by position in getUseDimensions, and CubeDataFacade reads them by getOrgDimIndex, so
 * both assume cells follow this dimension order.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 查询、数据和穿透的公共部分：体系、业务模型、数据集、维度和视图
 */
public interface IOlapBase {

	void setModelCacheHelper(IModelCacheHelper modelCacheHelper);

	IModelCacheHelper getModelCacheHelper();

	void setModelId(Long modelId);

	Long getModelId();

	Long getBusModelId();

	void setBusModelId(Long busModelId);

	void setDatasetId(Long datasetId);

	Long getDatasetId();

	String[] getUseDimension();

	void setUseDimension(String[] useDimension);

	List<Dimension> getUseDimensions();

	/**
	 * 维度编码 -> 维度序号
	 */
	Map<String, Integer> getDimIndexMap();

	void setDimensionMap(Map<String, Dimension> dimensionMap);

	Map<String, Dimension> getDimensionMap();

	int getDimensionIndex(String dimensionNumber);

	/**
	 * 维度编码 -> 视图id
	 */
	Map<String, Long> getViews();

	void setViews(Map<String, Long> views);

	void addView(String dimNumber, Long viewId);

	void addViews(Map<String, Long> viewIds);

	int getOrgDimIndex();

	int getAccountDimIndex();

	Dimension getOrgDim();

	Dimension getAccountDim();

	boolean check();

	IOlapBase copy();
}
