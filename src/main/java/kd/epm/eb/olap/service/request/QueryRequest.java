/*
 * A serializable query description holding model and dataset ids, an optional view map, member
 * numbers per dimension and the dimensions to select. The constructors fill more of these fields
 * as they take more arguments and leave the rest null. number and the deprecated rules list are
 * set only through their setters. AlgoCalcRequest.of reads that rules list when it converts a
 * query into a calculation request.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class QueryRequest implements Serializable {

	private String number;
	/**
	 * 模型ID
	 */
	private Long modelId;
	/**
	 * 数据集
	 */
	private Long datasetId;
	
	/**
	 * 视图
	 */
	private Map<String, Long> viewMap;

	/**
	 * 根据维度的number获取对应的成员的number
	 */
	private Map<String/* dimNumber */, Set<String>/* memberNumbers */> memberInfo;

	/**
	 * 选出维度
	 */
	private List<String> selectDims;

	/**
	 * Starts null, and only setRules fills it.
	 */
	private List<RuleDto> rules = null;

	public QueryRequest() {
	}


	/**
	 * Leaves viewMap and selectDims null.
	 */
	public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo) {
		this.modelId = modelId;
		this.datasetId = datasetId;
		this.memberInfo = memberInfo;
	}

	public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<String> selectDims) {
		this.modelId = modelId;
		this.datasetId = datasetId;
		this.memberInfo = memberInfo;
		this.selectDims = selectDims;
	}

	public QueryRequest(Long modelId, Long datasetId,  Map<String, Long> viewMap,Map<String, Set<String>> memberInfo, List<String> selectDims) {
		this.modelId = modelId;
		this.datasetId = datasetId;
		this.viewMap = viewMap;
		this.memberInfo = memberInfo;
		this.selectDims = selectDims;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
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
	public Map<String, Set<String>> getMemberInfo() {
		return memberInfo;
	}

	public void setMemberInfo(Map<String, Set<String>> memberInfo) {
		this.memberInfo = memberInfo;
	}

	public List<String> getSelectDims() {
		return selectDims;
	}

	public void setSelectDims(List<String> selectDims) {
		this.selectDims = selectDims;
	}

	@Deprecated
	public void setRules(List<RuleDto> rules) {
		this.rules = rules;
	}

	@Deprecated
	public List<RuleDto> getRules() {
		return rules;
	}

	@Override
	public String toString() {
		// Omits number, viewMap and rules, so requests that differ only in those fields print the
		// same.
		return "modelId=" + modelId +
				", datasetId=" + datasetId +
				", selectDims=" + selectDims +
				", memberInfo=" + memberInfo +
				'}';
	}
}
