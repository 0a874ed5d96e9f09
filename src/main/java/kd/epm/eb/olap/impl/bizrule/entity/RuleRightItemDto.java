/*
 * Describes one item of a rule's right-hand side. It holds the member key, data set, period
 * offset, skipped and function-referenced dimensions, the formula members, and the reference and
 * filter member maps. Three getters return an unmodifiable view, or null when unset, while the
 * rest return the stored object.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 规则的右侧。
 */
public class RuleRightItemDto {

    /**
     * 左侧的值
     */
    private String memberKey;

    /**
     * 使用的数据集
     */
    private Long dataSetId;

    /**
     * 右侧的期间偏移
     */
    private Integer periodOffset;

    /**
     * 节点的跳过维度集合
     */
    private List<String> skipDimList;

    /**
     * 循环语句
     */
    private boolean isLoop;

    /**
     * 需要关注的维度，常量函数或是动态函数的维度
     */
    private List<String> functionRefDimList;

    /**
     * 右侧具体单项的条件
     */
    private List<FormulaMemberDto> formulaMemberList;

    /**
     * 当前语句的参考，维度、mem
     */
    private Map<String, Set<String>> refMemberMap;

    /**
     * 当前语句的参考的过滤条件，and或or来的过滤，
     */
    private Map<String, Set<String>> filterRefMemberMap;

    private String refFunctionKey;


    /**
     * Leaves every object field null and isLoop false, to be filled through setters.
     */
    public RuleRightItemDto() {}

    /**
     * Stores the three arguments as given, without copying; the other fields stay unset.
     */
    public RuleRightItemDto(String memberKey, List<FormulaMemberDto> formulaMemberList, Map<String, Set<String>> refMemberMap) {
        this.memberKey = memberKey;
        this.formulaMemberList = formulaMemberList;
        this.refMemberMap = refMemberMap;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    /**
     * Boxed, so an item with no offset set reads null rather than 0.
     */
    public Integer getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(Integer periodOffset) {
        this.periodOffset = periodOffset;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    /**
     * Null passes through as null rather than as an empty list, so callers must check. Otherwise
     * the view refuses changes but reflects later changes to the list held by the setter.
     */
    public List<String> getSkipDimList() {
        if (skipDimList != null) {
            return Collections.unmodifiableList(skipDimList);
        }
        return null;
    }

    public void setSkipDimList(List<String> skipDimList) {
        this.skipDimList = skipDimList;
    }

    public boolean isLoop() {
        return isLoop;
    }

    public void setLoop(boolean loop) {
        isLoop = loop;
    }

    public List<String> getFunctionRefDimList() {
        if (functionRefDimList != null) {
            return Collections.unmodifiableList(functionRefDimList);
        }
        return null;
    }

    public void setFunctionRefDimList(List<String> functionRefDimList) {
        this.functionRefDimList = functionRefDimList;
    }

    /**
     * Unlike the skip and function lists, this list and refMemberMap come back as the stored
     * objects and can be changed by the caller.
     */
    public List<FormulaMemberDto> getFormulaMemberList() {
        return formulaMemberList;
    }

    public void setFormulaMemberList(List<FormulaMemberDto> formulaMemberList) {
        this.formulaMemberList = formulaMemberList;
    }

    public Map<String, Set<String>> getRefMemberMap() {
        return refMemberMap;
    }

    public void setRefMemberMap(Map<String, Set<String>> refMemberMap) {
        this.refMemberMap = refMemberMap;
    }

    /**
     * Follows the same null-or-read-only-view rule as the two list getters.
     */
    public Map<String, Set<String>> getFilterRefMemberMap() {
        if (filterRefMemberMap != null) {
            return Collections.unmodifiableMap(filterRefMemberMap);
        }
        return null;
    }

    public void setFilterRefMemberMap(Map<String, Set<String>> filterRefMemberMap) {
        this.filterRefMemberMap = filterRefMemberMap;
    }

    public void setRefFunctionKey(String refFunctionKey) {
        this.refFunctionKey = refFunctionKey;
    }

    public String getRefFunctionKey() {
        return refFunctionKey;
    }
}
