/*
 * Stand-in for the sibling module's quick-analysis actions (kd.epm.eb.common.enums.QuickAnalyzeActionEnum): the number is the
 * expression name of a data row ("yearOnYear(...)"); its capitalised form names the class in kd.epm.eb.olap.impl.ext.expr.impl.
 */
package kd.epm.eb.common.enums;

public enum QuickAnalyzeActionEnum {
    ACCUMULATED("accumulated"),
    YEAR_ACCUMULATED("yearAccumulated"),
    MONTH_ON_MONTH("monthOnMonth"),
    YEAR_ON_YEAR("yearOnYear");

    private final String number;

    QuickAnalyzeActionEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
