/* Stand-in for the sibling module's rule function parameters (kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum): keys into a function's values. */
package kd.epm.eb.common.enums.ruleFunctionEnums;

public enum FunctionItemEnum {
    /** the dimension number the function works on */
    DIMENSIONLIST("dimensionlist"),
    /** the member conditions (Base64 of a serialized List of dao.formula.MemberCondition) */
    DIMEMBERRANGE("dimmemberrange");

    private final String key;

    FunctionItemEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
