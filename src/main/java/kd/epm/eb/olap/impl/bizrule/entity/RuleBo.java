/*
 * Wraps one RuleDto as a read view for calculation. Its getters pass straight through to the dto,
 * and collection getters hand back unmodifiable views. Two concurrent maps hold scope that is
 * worked out per view rather than stored on the dto. Two views are equal when their rule ids
 * match, whatever their scopes.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.olap.LeafFeature;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * 规则的视图，
 */
public class RuleBo {

    /**
     * The dto is kept, not copied, so later changes to it show through every getter.
     */
    public RuleBo(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }


    /**
     * Package-visible, so classes in this package can read or swap the wrapped rule directly.
     */
    RuleDto ruleDto;



    // 限定范围: 轴，过滤, 此处为并集
    private Map<String,Set<String>> ruleExecutionScope = new ConcurrentHashMap<>(16);

    // 右边可执行的范围: <轴名，其他，集合>
    private Map<String, Map<String, Set<String>>> rightDataScope = new ConcurrentHashMap<>(16);



    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Long getId() {
        return ruleDto.getId();
    }

    public Long getModelId() {
        return ruleDto.getModelId();
    }

    public Long getDataSetId() {
        return ruleDto.getDataSetId();
    }

    public String getNumber() {
        return ruleDto.getNumber();
    }

    public String getName() {
        return ruleDto.getName();
    }

    /**
     * Gives the same value as getGroupId further down.
     */
    public Long getGroupid() {
        return ruleDto.getGroupId();
    }

    public String getUseScope() {
        return ruleDto.getUseScope();
    }

    public String getFormulaString() {
        return ruleDto.getFormulaString();
    }

    public Boolean getStatus() {
        return ruleDto.getStatus();
    }

    public String getMdxLeft() {
        return ruleDto.getMdxLeft();
    }

    public String getMdxRight() {
        return ruleDto.getMdxRight();
    }

    public LeafFeature getLeafFeature() {
        return ruleDto.getLeafFeature();
    }

    public kd.epm.eb.olap.service.LeafFeature getNewLeafFeature() {
        return ruleDto.getNewLeafFeature();
    }

    public String getPeriodOffset() {
        return ruleDto.getPeriodOffset();
    }

    public String getSuccessors() {
        return ruleDto.getSuccessors();
    }

    public String getOffSuccessors() {
        return ruleDto.getOffSuccessors();
    }

    public Long getGroupId() {
        return ruleDto.getGroupId();
    }

    public Long getBizCtrlRangeId() {
        return ruleDto.getBizCtrlRangeId();
    }

    public Long getMainDimensionId() {
        return ruleDto.getMainDimensionId();
    }

    /**
     * Each collection getter wraps the dto's live map or list. The caller cannot change it through
     * the view but still sees later dto changes. A null value on the dto makes
     * Collections.unmodifiableMap or unmodifiableList throw NullPointerException.
     */
    public Map<String, Integer> getOffsetMap() {
        return Collections.unmodifiableMap(ruleDto.getOffsetMap());
    }

    public Map<String, Set<String>> getLeftMembers() {
        return Collections.unmodifiableMap(ruleDto.getLeftMembers());
    }

    public Map<String, Map<String, Set<String>>> getRightMembers() {
        return Collections.unmodifiableMap(ruleDto.getRightMembers());
    }

    public Map<String, Set<String>> getUnionPageRightMembers() {
        return Collections.unmodifiableMap(ruleDto.getUnionPageRightMembers());
    }

    public Map<String, Map<String, Set<String>>> getRightPageMembers() {
        return Collections.unmodifiableMap(ruleDto.getRightPageMembers());
    }

    public List<RuleFunction> getFunctions() {
        return Collections.unmodifiableList(ruleDto.getFunctions());
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        return Collections.unmodifiableList(ruleDto.getRuleRightItemDto());
    }

    /**
     * Unlike the getters above, the two scope maps come back as-is and can be changed by the
     * caller. They start as empty ConcurrentHashMaps, and the setters replace them with whatever
     * map is given.
     */
    public Map<String, Set<String>> getRuleExecutionScope() {
        return ruleExecutionScope;
    }

    public void setRuleExecutionScope(Map<String, Set<String>> ruleExecutionScope) {
        this.ruleExecutionScope = ruleExecutionScope;
    }

    public Map<String, Map<String, Set<String>>> getRightDataScope() {
        return rightDataScope;
    }

    public void setRightDataScope(Map<String, Map<String, Set<String>>> rightDataScope) {
        this.rightDataScope = rightDataScope;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RuleBo ruleBo = (RuleBo) o;
        // Compares ids only, through the dto, so views over two dto objects with the same id are
        // equal; two null ids are equal too.
        return Objects.equals(ruleBo.getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }

    @Override
    public String toString() {
        // Prints the rule number, which can be null.
        return getNumber();
    }
}
