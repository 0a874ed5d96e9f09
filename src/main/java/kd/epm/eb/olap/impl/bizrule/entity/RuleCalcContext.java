/*
 * Bundles a rule with a number and left and right MDX strings given apart from the rule's own;
 * only the rule can be swapped later, and the three strings are fixed at construction.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

public class RuleCalcContext {

    private RuleDto ruleDto;
    private String number;
    private String mdxLeft;
    private String mdxRight;

    public RuleCalcContext(RuleDto ruleDto, String number, String mdxLeft, String mdxRight) {
        this.ruleDto = ruleDto;
        this.number = number;
        this.mdxLeft = mdxLeft;
        this.mdxRight = mdxRight;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public String getNumber() {
        return number;
    }

    public String getMdxLeft() {
        return mdxLeft;
    }

    public String getMdxRight() {
        return mdxRight;
    }
}
