/* Stand-in for the sibling module's budget constants (kd.epm.eb.common.constant.BgConstant): boolean texts and the range a saved value may take. */
package kd.epm.eb.common.constant;

import java.math.BigDecimal;

public final class BgConstant {
    public static final String TRUE_STR = "true";
    public static final String FALSE_STR = "false";
    /** the largest value a decimal(28,10) fact column holds */
    public static final BigDecimal MAX_VALUE = new BigDecimal("999999999999999999.9999999999");
    public static final BigDecimal MIN_VALUE = MAX_VALUE.negate();

    private BgConstant() {
    }
}
