/*
 * Stand-in for the sibling module's rule function (kd.epm.eb.common.rule.ruleFunction.RuleFunction): a fastjson bean of a
 * function key ("F`Name`n"), its name, its parameter values and the rule it belongs to. Parameter values read here:
 * "dimensionlist" (dimension number), "dimmemberrange" (Base64 of a serialized List of dao.formula.MemberCondition),
 * "dimmember" (member numbers separated by ','; a child function's JSON when "childIsFun" is set), "refprop" (a member
 * property number) and "skip" (true/false).
 */
package kd.epm.eb.common.rule.ruleFunction;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuleFunction implements IRuleFunction, Serializable {
    private static final long serialVersionUID = 1L;

    private String functionKey;
    private String functionName;
    private String functionShowStr;
    private Long bizRuleId;
    private Map<String, Object> allValues = new LinkedHashMap<>();

    public String getFunctionKey() {
        return functionKey;
    }

    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionShowStr() {
        return functionShowStr;
    }

    public void setFunctionShowStr(String functionShowStr) {
        this.functionShowStr = functionShowStr;
    }

    public Long getBizRuleId() {
        return bizRuleId;
    }

    public void setBizRuleId(Long bizRuleId) {
        this.bizRuleId = bizRuleId;
    }

    @Override
    public Map<String, Object> getAllValues() {
        return allValues;
    }

    public void setAllValues(Map<String, Object> allValues) {
        this.allValues = allValues == null ? new LinkedHashMap<>() : allValues;
    }

    @Override
    public Object getValue(String key) {
        return allValues.get(key);
    }

    /** The members the function refers to, resolved in the model through the rule's views. */
    public FunctionRefMember genRefMemberFirst(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        String dimNumber = (String) getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        String refProp = (String) getValue("refprop");
        boolean skip = Boolean.parseBoolean(String.valueOf(getValue("skip")));
        if (dimNumber == null || dimNumber.isEmpty())
            return new FunctionRefMember(null, null, null, refProp, false, skip);
        Set<String> members = new LinkedHashSet<>();
        Long viewId = viewMap == null ? null : viewMap.get(dimNumber);
        Object range = getValue(FunctionItemEnum.DIMEMBERRANGE.getKey());
        Object listed = getValue("dimmember");
        if (range instanceof String && !((String) range).isEmpty()) {
            for (Object o : (List<?>) SerializationUtils.deSerializeFromBase64((String) range)) {
                MemberCondition condition = (MemberCondition) o;
                for (Member member : modelCache.getMember(dimNumber, viewId, condition.getNumber(), Integer.parseInt(condition.getRange())))
                    members.add(member.getNumber());
            }
        } else if (listed instanceof String && !allValues.containsKey("childIsFun")) {
            for (String number : ((String) listed).split(","))
                if (!number.trim().isEmpty())
                    members.add(number.trim());
        }
        Set<String> left = leftMemberScope == null ? null : leftMemberScope.get(dimNumber);
        Set<String> filter = null;
        if (left != null) {
            filter = new LinkedHashSet<>(members);
            filter.retainAll(left);
        }
        return new FunctionRefMember(dimNumber, members, filter, refProp, left != null, skip);
    }
}
