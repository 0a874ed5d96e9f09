/* Stand-in for the sibling module's rule function (kd.epm.eb.common.rule.ruleFunction.IRuleFunction): a named function with its parameter values. */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

public interface IRuleFunction {
    String getFunctionName();

    /** The parameter values by key (see FunctionItemEnum); the map itself, so callers may replace values. */
    Map<String, Object> getAllValues();

    Object getValue(String key);
}
