/* Stand-in for the sibling module's period helpers (kd.epm.eb.common.ebcommon.common.util.PeriodUtils). */
package kd.epm.eb.common.ebcommon.common.util;

import java.time.Year;

public final class PeriodUtils {
    private PeriodUtils() {
    }

    public static boolean isLeapYear(int year) {
        return Year.isLeap(year);
    }
}
