/*
 * A serializable request for an algorithm calculation, holding a model id, a dataset id, an
 * optional view map, member numbers per dimension, a rule list and an Options object. The no-arg
 * constructor and the constructors without an Options parameter create a default Options. The
 * constructors that take one store the argument as given. The static of factory builds a request
 * from a QueryRequest's fields, and toString prints the rule numbers rather than whole rule
 * objects.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.jetbrains.annotations.NotNull;

public class AlgoCalcRequest implements Serializable {

    private Long modelId;

    private Long datasetId;

    private Map<String, Long> viewMap;

    /**
     * Keys are dimension numbers, and each set holds the member numbers that restrict that
     * dimension.
     */
    private Map<String/* dimNumber */, Set<String>/* memberNumbers */> memberInfo;

    private List<RuleDto> rules;

    private Options options;

    /**
     * Only options is filled here; ids, maps and rules start null until set.
     */
    public AlgoCalcRequest() {
        this.options = new Options();
    }

    public AlgoCalcRequest(Long modelId, Long datasetId,
                           Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
        this.rules = rules;
        this.options = new Options();
    }

    /**
     * Stores the options argument as is, so a null here leaves options null.
     */
    public AlgoCalcRequest(Long modelId, Long datasetId,
                           Map<String, Set<String>> memberInfo, List<RuleDto> rules, Options options) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
        this.rules = rules;
        this.options = options;
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Long> viewMap,
                           Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.viewMap = viewMap;
        this.memberInfo = memberInfo;
        this.rules = rules;
        this.options = new Options();
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Long> viewMap,
                           Map<String, Set<String>> memberInfo, List<RuleDto> rules, Options options) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.viewMap = viewMap;
        this.memberInfo = memberInfo;
        this.rules = rules;
        this.options = options;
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

    public List<RuleDto> getRules() {
        return rules;
    }

    public void setRules(List<RuleDto> rules) {
        this.rules = rules;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    /**
     * Copies references, not contents: the member map, view map and rules list are shared with the
     * source QueryRequest, so later changes to them show in both. Options keeps the defaults from
     * the no-arg constructor, for example useAlgoAgg false and isNeedFilterRule true.
     */
    public static AlgoCalcRequest of(@NotNull QueryRequest request) {
        AlgoCalcRequest _request = new AlgoCalcRequest();
        _request.setModelId(request.getModelId());
        _request.setDatasetId(request.getDatasetId());
        _request.setMemberInfo(request.getMemberInfo());
        _request.viewMap = request.getViewMap();
        _request.rules = request.getRules();
        return _request;
    }

    @Override
    public String toString() {
        // The dataset id is printed under the label bizModelId. Null rules or null options print
        // as empty brackets, and rules numbered R1 and R2 give ruleNumbers=[R1,R2].
        return "modelId=" + modelId +
                ", bizModelId=" + datasetId +
                ", ruleNumbers=[" + (this.rules == null ? "" : this.rules.stream().map(RuleDto::getNumber).collect(Collectors.joining(","))) + "]" +
                ", options=[" + (this.options == null ? "" : this.options.toString()) + "]" +
                ", memberInfo={" + memberInfo +
                '}';
    }
}
