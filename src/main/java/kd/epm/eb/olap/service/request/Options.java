/*
 * A serializable set of four Boolean switches for rule calculation, each with a field default.
 * Algorithm-model aggregation, analysis-view use and the analysis-view flag default to false, and
 * business-rule filtering defaults to true. The fields are boxed Booleans, so the setters accept
 * null and the getters then return null. Callers that unbox these values must handle that case.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;

/**
 * 规则运算的选项参数
 */
public class Options implements Serializable {
    /**
     * Pinned so that serialized Options keep the same stream identity. Adding, removing or
     * retyping fields without reconsidering this value can break reading instances written before.
     */
    private static final long serialVersionUID = -7158281699536715516L;
    /**
     * 是否使用算法模型聚合
     * 默认不使用
     */
    private Boolean useAlgoAgg = false;

    /**
     * 是否使用分析视图
     * 默认不使用
     */
    private Boolean useAnalysis = false;

    /**
     * 是否是分析视图
     * 默认不是
     */
    private Boolean isAnalysisView = false;

    /**
     * 是否需要过滤业务规则
     * 默认需要
     */
    private Boolean isNeedFilterRule = true;

    public Boolean getUseAlgoAgg() {
        return useAlgoAgg;
    }

    public void setUseAlgoAgg(Boolean useAlgoAgg) {
        this.useAlgoAgg = useAlgoAgg;
    }

    public Boolean getUseAnalysis() {
        return useAnalysis;
    }

    public void setUseAnalysis(Boolean useAnalysis) {
        this.useAnalysis = useAnalysis;
    }

    public Boolean getAnalysisView() {
        return isAnalysisView;
    }

    public void setAnalysisView(Boolean analysisView) {
        isAnalysisView = analysisView;
    }

    public Boolean getNeedFilterRule() {
        return isNeedFilterRule;
    }

    public void setNeedFilterRule(Boolean needFilterRule) {
        isNeedFilterRule = needFilterRule;
    }

    @Override
    public String toString() {
        return "Options{" +
                "useAlgoAgg=" + useAlgoAgg +
                ", useAnalysis=" + useAnalysis +
                ", isAnalysisView=" + isAnalysisView +
                ", isNeedFilterRule=" + isNeedFilterRule +
                '}';
    }
}
