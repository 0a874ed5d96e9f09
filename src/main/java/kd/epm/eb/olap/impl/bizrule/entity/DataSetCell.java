/*
 * Holds a data set id together with a per-dimension set of members that bounds a calculation;
 * merge folds single cells into that scope.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DataSetCell {

    /**
     * 业务规则的数据集
     */
    private Long dataSetId;
    /**
     * 限定计算范围
     */
    private Map<String,Set<String>> memberScope;

    public DataSetCell() {
        memberScope = new HashMap<>(16);
    }

    public DataSetCell(Long dataSetId) {
        this.dataSetId = dataSetId;
        memberScope = new HashMap<>(16);
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Map<String, Set<String>> getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(Map<String, Set<String>> memberScope) {
        this.memberScope = memberScope;
    }

    /**
     * Adds each value under its key and creates the set on first use. Merging {Entity=E1} and then
     * {Entity=E2} gives Entity → {E1, E2}, and repeated values collapse.
     */
    public void merge(Map<String, String> cellToMap) {
        for (Map.Entry<String, String> entry : cellToMap.entrySet()) {
            memberScope.computeIfAbsent(entry.getKey(), v-> Sets.newHashSet()).add(entry.getValue());
        }
    }
}
