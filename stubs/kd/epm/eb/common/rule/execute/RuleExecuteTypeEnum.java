/* Stand-in for the sibling module's rule execution kinds (kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum). */
package kd.epm.eb.common.rule.execute;

public enum RuleExecuteTypeEnum {
    /** run the rules that depend on changed cells */
    DEPEN("depen"),
    /** run the rules while refreshing a report */
    REFRESH("refresh");

    private final String type;

    RuleExecuteTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
