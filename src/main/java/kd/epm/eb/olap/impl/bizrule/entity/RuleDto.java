/*
 * Mutable holder for one business rule as loaded for calculation. It carries identity and grouping
 * ids, the formula and its left and right MDX text, offset and reference data, and the left and
 * right member scopes as dimension-keyed maps. Getters return the stored objects themselves, so
 * callers share them and can change them. RuleBo puts read-only views over several of them, and
 * equality and hashing use only id.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.olap.LeafFeature;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * 业务规则
 */

public class RuleDto {

	/**
	 * This is the sole basis of equals and hashCode, so changing it while the dto sits in a hash
	 * set or as a map key strands the entry.
	 */
	private Long id;

	private Long modelId;

	private String number;

	private String name;

	//规则分组
	private Long groupId;

	//控制范围
	private Long bizCtrlRangeId;

	//主维度
	private Long mainDimensionId;

	//规则使用范围
	private String useScope;

	//公式
	private String formulaString;

	//状态
	private Boolean status;

	private String mdxLeft;

	private String mdxRight;

	//业务规则数据集
	private Long dataSetId;

	/**
	 * 跳过自身计算
	 */
	private boolean skipSelf;

	//分析相关
	private LeafFeature leafFeature;

	/**
	 * 分析相关，新的获取LeafFeature方式
	 */
	private kd.epm.eb.olap.service.LeafFeature newLeafFeature;

	//计算相关，用行参考，公式中偏移多期
	private String periodOffset;
	// 计算相关，维度值参考
	private String successors;
	private String offSuccessors;

	/**
	 * Every collection field except offsetMap starts null and stays so until its setter runs;
	 * RuleBo's unmodifiable wrappers throw on those they wrap while still null.
	 */
	private Map<String,Set<String>> dimRefProp;


	//计算相关,用于存储参考值，行偏移多期
	private Map<String,Integer> offsetMap = new HashMap<>(2);

	//计算相关,当前规则的左侧范围(不包含Row)
	private Map<String,Set<String>> leftMembers;

	//右侧范围
	private List<RuleRightItemDto> ruleRightItemDto;

	//规则包含的功能
	private List<RuleFunction> functions;


	//右侧范围
	private Map<String,Map<String, Set<String>>> rightMembers;

	//右侧范围,静态值参考的右侧范围
	private Map<String,Map<String, Set<String>>> rightPageMembers;


	private Map<String,Set<String>> unionPageRightMembers;

	// 右侧的非行区域，循环、otherOther、静态
	private Map<String,Set<String>> calcRefMember;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUseScope() {
		return useScope;
	}

	public void setUseScope(String useScope) {
		this.useScope = useScope;
	}

	public String getFormulaString() {
		return formulaString;
	}

	public void setFormulaString(String formulaString) {
		this.formulaString = formulaString;
	}

	/**
	 * Boxed, so an unset status reads as null, not false, and unboxing it in a condition would
	 * throw.
	 */
	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public String getMdxLeft() {
		return mdxLeft;
	}

	public void setMdxLeft(String mdxLeft) {
		this.mdxLeft = mdxLeft;
	}

	public String getMdxRight() {
		return mdxRight;
	}

	public void setMdxRight(String mdxRight) {
		this.mdxRight = mdxRight;
	}

	public LeafFeature getLeafFeature() {
		return leafFeature;
	}

	public void setLeafFeature(LeafFeature leafFeature) {
		this.leafFeature = leafFeature;
	}

	public kd.epm.eb.olap.service.LeafFeature getNewLeafFeature() {
		return newLeafFeature;
	}

	public void setNewLeafFeature(kd.epm.eb.olap.service.LeafFeature newLeafFeature) {
		this.newLeafFeature = newLeafFeature;
	}

	public String getPeriodOffset() {
		return periodOffset;
	}

	public void setPeriodOffset(String periodOffset) {
		this.periodOffset = periodOffset;
	}

	public String getSuccessors() {
		return successors;
	}

	public void setSuccessors(String successors) {
		this.successors = successors;
	}

	public String getOffSuccessors() {
		return offSuccessors;
	}

	public void setOffSuccessors(String offSuccessors) {
		this.offSuccessors = offSuccessors;
	}

	/**
	 * RuleBo passes neither dimRefProp, calcRefMember nor skipSelf through; readers of a RuleBo
	 * reach them via getRuleDto().
	 */
	public Map<String, Set<String>> getDimRefProp() {
		return dimRefProp;
	}

	public void setDimRefProp(Map<String, Set<String>> dimRefProp) {
		this.dimRefProp = dimRefProp;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public Long getBizCtrlRangeId() {
		return bizCtrlRangeId;
	}

	public void setBizCtrlRangeId(Long bizCtrlRangeId) {
		this.bizCtrlRangeId = bizCtrlRangeId;
	}

	public Long getMainDimensionId() {
		return mainDimensionId;
	}

	public void setMainDimensionId(Long mainDimensionId) {
		this.mainDimensionId = mainDimensionId;
	}

	/**
	 * Returns the live map, initially an empty HashMap, so callers may add offsets straight into
	 * it; RuleBo exposes it read-only.
	 */
	public Map<String, Integer> getOffsetMap() {
		return offsetMap;
	}

	public void setOffsetMap(Map<String, Integer> offsetMap) {
		this.offsetMap = offsetMap;
	}

	public Map<String, Set<String>> getLeftMembers() {
		return leftMembers;
	}

	public void setLeftMembers(Map<String, Set<String>> leftMembers) {
		this.leftMembers = leftMembers;
	}

	/**
	 * Maps each outer key to its own dimension-to-members map. RuleBo wraps only the outer map, so
	 * the inner maps and sets stay changeable through its view.
	 */
	public Map<String,Map<String, Set<String>>> getRightMembers() {
		return rightMembers;
	}

	public void setRightMembers(Map<String,Map<String, Set<String>>> rightMembers) {
		this.rightMembers = rightMembers;
	}

	public Map<String, Set<String>> getUnionPageRightMembers() {
		return unionPageRightMembers;
	}

	public void setUnionPageRightMembers(Map<String, Set<String>> unionPageRightMembers) {
		this.unionPageRightMembers = unionPageRightMembers;
	}

	public Map<String, Map<String, Set<String>>> getRightPageMembers() {
		return rightPageMembers;
	}

	public void setRightPageMembers(Map<String, Map<String, Set<String>>> rightPageMembers) {
		this.rightPageMembers = rightPageMembers;
	}

	public List<RuleFunction> getFunctions() {
		return functions;
	}

	public void setFunctions(List<RuleFunction> functions) {
		this.functions = functions;
	}

	public Long getDataSetId() {
		return dataSetId;
	}

	public void setDataSetId(Long dataSetId) {
		this.dataSetId = dataSetId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// Compares ids only. Two rules whose ids are both null count as equal, and every other
		// field is ignored.
		RuleDto ruleDto = (RuleDto) o;
		return Objects.equals(id, ruleDto.id);
	}

	@Override
	public int hashCode() {
		// Hashes the id alone, consistent with equals.
		return Objects.hash(id);
	}

	@Override
	public String toString() {
		// Returns the rule number alone, which may be null.
		return number;
	}

	public void setRuleRightItemDto(List<RuleRightItemDto> ruleRightItemDto) {
		this.ruleRightItemDto = ruleRightItemDto;
	}

	public List<RuleRightItemDto> getRuleRightItemDto() {
		return ruleRightItemDto;
	}

    /**
     * A primitive, so it reads false until set.
     */
    public boolean isSkipSelf() {
        return skipSelf;
    }

    public void setSkipSelf(boolean skipSelf) {
        this.skipSelf = skipSelf;
    }

	public void setCalcRefMember(Map<String, Set<String>> calcRefMember) {
		this.calcRefMember = calcRefMember;
	}

	public Map<String, Set<String>> getCalcRefMember() {
		return calcRefMember;
	}
}
