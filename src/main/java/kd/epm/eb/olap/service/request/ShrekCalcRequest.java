package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Carries a single rule rather than a list. There is no no-arg constructor, so every instance goes
 * through the full constructor.
 */
public class ShrekCalcRequest implements Serializable {
	private Long modelId;
	// 数据集
	private Long datasetId;
	// 条件, 维度成员条件
	private Map<String/* dimNumber */, Set<String> /* member number */> memberInfo;
	// 规则 单一规则
	private RuleDto rule;
	// 是否需要记录执行日志
	private final boolean addLog;

	/**
	 * 请求参数
	 * @param modelId   modelId
	 * @param datasetId 数据集
	 * @param memberInfo 条件, 维度成员条件
	 * @param rule 规则 单一规则
	 * @param addLog 是否需要记录执行日志
	 */
	public ShrekCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, RuleDto rule, boolean addLog) {
		this.modelId = modelId;
		this.datasetId = datasetId;
		this.memberInfo = memberInfo;
		this.rule = rule;
		this.addLog = addLog;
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

	public Map<String, Set<String>> getMemberInfo() {
		return memberInfo;
	}

	public void setMemberInfo(Map<String, Set<String>> memberInfo) {
		this.memberInfo = memberInfo;
	}

	public RuleDto getRule() {
		return rule;
	}

	public void setRule(RuleDto rule) {
		this.rule = rule;
	}

	/**
	 * addLog is final and has no setter, so the logging choice is fixed once the request is built.
	 */
	public boolean isAddLog() {
		return addLog;
	}
}
