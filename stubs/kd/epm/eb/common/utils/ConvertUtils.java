/* Stand-in for the sibling module's conversions (kd.epm.eb.common.utils.ConvertUtils): values to BigDecimal. */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;

public final class ConvertUtils {
    private ConvertUtils() {
    }

    /** The value as a decimal: numbers and numeric texts convert, anything else gives null. */
    public static BigDecimal toDecimal(Object value) {
        if (value == null)
            return null;
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether the value is numerically equal to the decimal (scale ignored). */
    public static boolean equalValue(BigDecimal decimal, Object value) {
        BigDecimal other = toDecimal(value);
        return decimal == null ? other == null : other != null && decimal.compareTo(other) == 0;
    }
}
