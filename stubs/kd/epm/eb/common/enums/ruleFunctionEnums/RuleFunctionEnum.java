/* Stand-in for the sibling module's rule functions (kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum): a formula writes one as "@Name(...)". */
package kd.epm.eb.common.enums.ruleFunctionEnums;

public enum RuleFunctionEnum {
    Count("Count");

    private final String name;

    RuleFunctionEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
