/* Stand-in for the sibling module's rule function factory (kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory): builds RuleFunction beans from stored JSON. */
package kd.epm.eb.common.rule.ruleFunction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class RuleFunctionFactory {
    private RuleFunctionFactory() {
    }

    /**
     * A function from its stored fields: the key ("F`Name`n"), the JSON object of its parameter values and its type, which
     * is the function name (taken from the key when empty).
     */
    public static RuleFunction getFunction(String functionKey, String functionInfoStr, String functionType) {
        RuleFunction function = new RuleFunction();
        function.setFunctionKey(functionKey);
        String name = functionType;
        if ((name == null || name.isEmpty()) && functionKey != null && functionKey.split("`").length > 1)
            name = functionKey.split("`")[1];
        function.setFunctionName(name);
        if (functionInfoStr != null && !functionInfoStr.isEmpty()) {
            JSONObject values = JSON.parseObject(functionInfoStr);
            function.getAllValues().putAll(values);
        }
        return function;
    }

    /** A function from the JSON of the whole bean (functionKey, functionName, allValues, ...). */
    public static RuleFunction fromJsonString(String json) {
        return JSON.parseObject(json, RuleFunction.class);
    }
}
