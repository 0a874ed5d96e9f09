/*
 * A serializable request for a floating-dimension query, holding model and dataset ids, member
 * conditions, the dimensions that float, and a nested FixedDim with fixed dimensions and their
 * member lists. It also carries an identifying number, a sequence, a range type and a flag for
 * filtering top items. Only the default constructor exists, so seq and rangeType start at 0,
 * filterTopItems starts false and all reference fields start null until their setters run.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FloatQueryRequest implements Serializable {

    /**
     * Printed first by toString; nothing in this class derives or checks it.
     */
    private String number;
    /**
     * 序列号
     */
    private int seq = 0;
    /**
     * 模型id
     */
    private Long modelId;
    /**
     * 数据集
     */
    private Long datasetId;
    /**
     * 维度成员条件
     */
    private Map<String/* dimNumber */, Set<String>/* memberNumbers */> memberInfo;
    /**
     * 浮动维度
     */
    private List<String> floatDims;
    /**
     * 固定维度的固定成员
     */
    private FixedDim fixedDim;

    /**
     * 范围类型
     */
    private int rangeType;

    /**
     * 是否过滤顶层项
     */
    private boolean filterTopItems;

    /**
     * Kept as a raw int with no range check; this class gives no meaning to any value.
     */
    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public boolean isFilterTopItems() {
        return filterTopItems;
    }

    public void setFilterTopItems(boolean filterTopItems) {
        this.filterTopItems = filterTopItems;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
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

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setFloatDims(List<String> floatDims) {
        this.floatDims = floatDims;
    }

    public FixedDim getFixedDim() {
        return fixedDim;
    }

    public void setFixedDim(FixedDim fixedDim) {
        this.fixedDim = fixedDim;
    }

    /**
     * memberInfo is not included, and the dataset id appears under the label bizModelId. FixedDim
     * does not override toString, so that part prints in Object's default class@hash form.
     */
    @Override
    public String toString() {
        return "FloatQueryRequest{" +
                "number='" + number + '\'' +
                ", seq=" + seq +
                ", modelId=" + modelId +
                ", bizModelId=" + datasetId +
                ", floatDims=" + floatDims +
                ", fixedDim=" + fixedDim +
                ", rangeType=" + rangeType +
                ", filterTopItems=" + filterTopItems +
                '}';
    }

    /**
     * 固定的组合维度和成员集
     */
    public static class FixedDim {
        /**
         * 固定的维度
         */
        private List<String> dimNumbers;
        /**
         * 固定维度对应的成员
         */
        private List<List<String>> memberNumbers;

        public List<String> getDimNumbers() {
            return dimNumbers;
        }

        public void setDimNumbers(List<String> dimNumbers) {
            this.dimNumbers = dimNumbers;
        }

        /**
         * Each inner list is one group of member numbers; nothing here checks the outer size
         * against dimNumbers.
         */
        public List<List<String>> getMemberNumbers() {
            return memberNumbers;
        }

        public void setMemberNumbers(List<List<String>> memberNumbers) {
            this.memberNumbers = memberNumbers;
        }
    }

}
