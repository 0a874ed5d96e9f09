/*
 * A mutable holder for a drill query: model, business model and dataset ids, a view map, the row,
 * column and common dimension lists, and the data rows that belong to the row dimensions. It has
 * only the implicit no-arg constructor, so every field starts null and must be filled through
 * setters. Unlike the other request classes here, it does not implement Serializable.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.olap.api.metadata.IDataRow;

public class DrillQueryRequest {

	/**
	 * 模型ID
	 */
	private Long modelId;

	/**
	 * 业务模型ID
	 */
	private Long bizModelId;

	/**
	 * 数据集
	 */
	private Long datasetId;
	
	/**
	 * 视图
	 */
	private Map<String, Long> viewMap;

	/**
	 * 行维度
	 */
	private List<Dimension> rowDims;

	/**
	 * 列维度
	 */
	private List<Dimension> colDims;

	/**
	 * 公共维度
	 */
	private List<Dimension> commDims;

	/**
	 * 行维对应的数据行
	 */
	private List<IDataRow> dataRows;

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getBizModelId() {
		return bizModelId;
	}

	public void setBizModelId(Long bizModelId) {
		this.bizModelId = bizModelId;
	}

	public Long getDatasetId() {
		return datasetId;
	}

	public void setDatasetId(Long datasetId) {
		this.datasetId = datasetId;
	}

	public Map<String, Long> getViewMap() {
		return viewMap;
	}

	public void setViewMap(Map<String, Long> viewMap) {
		this.viewMap = viewMap;
	}

	public List<Dimension> getRowDims() {
		return rowDims;
	}

	public void setRowDims(List<Dimension> rowDims) {
		this.rowDims = rowDims;
	}

	public List<Dimension> getColDims() {
		return colDims;
	}

	public void setColDims(List<Dimension> colDims) {
		this.colDims = colDims;
	}

	public List<Dimension> getCommDims() {
		return commDims;
	}

	public void setCommDims(List<Dimension> commDims) {
		this.commDims = commDims;
	}

	/**
	 * Returns the stored list itself, so a caller that adds or removes rows changes this request.
	 */
	public List<IDataRow> getDataRows() {
		return dataRows;
	}

	public void setDataRows(List<IDataRow> dataRows) {
		this.dataRows = dataRows;
	}
}
