/*
 * Stand-in for the sibling module's budget period helpers (kd.epm.eb.common.utils.period.BgPeriodHelper). Period member
 * numbers: "FY2024" (year, type 1), "FY2024.HF1".."HF2" (half year, type 2), "FY2024.Q1".."Q4" (quarter, type 3),
 * "FY2024.M01".."M12" (month, type 4). Any other number is no period (parse gives null).
 */
package kd.epm.eb.common.utils.period;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BgPeriodHelper {
    private static final Pattern NUMBER = Pattern.compile("FY(\\d{4})(?:\\.(HF|Q|M)(\\d{1,2}))?");

    private BgPeriodHelper() {
    }

    public static PeriodType parse(String number) {
        Matcher m = number == null ? null : NUMBER.matcher(number.trim());
        if (m == null || !m.matches())
            return null;
        int year = Integer.parseInt(m.group(1));
        if (m.group(2) == null)
            return PeriodType.of(1, year, 1);
        int type = "HF".equals(m.group(2)) ? 2 : "Q".equals(m.group(2)) ? 3 : 4;
        int period = Integer.parseInt(m.group(3));
        return period >= 1 && period <= PeriodType.perYear(type) ? PeriodType.of(type, year, period) : null;
    }

    public static String toPeriodNumber(PeriodType type) {
        if (type == null || type.getPeriod() < 1 || type.getPeriod() > PeriodType.perYear(type.getType()))
            return null;
        switch (type.getType()) {
            case 1:
                return "FY" + type.getYear();
            case 2:
                return "FY" + type.getYear() + ".HF" + type.getPeriod();
            case 3:
                return "FY" + type.getYear() + ".Q" + type.getPeriod();
            case 4:
                return String.format("FY%d.M%02d", type.getYear(), type.getPeriod());
            default:
                return null;
        }
    }

    /** Whether both are periods of the same type in the same year (so year-to-date sets take one year only). */
    public static boolean compareType(String a, String b) {
        PeriodType pa = parse(a);
        PeriodType pb = parse(b);
        return pa != null && pb != null && pa.getType() == pb.getType() && pa.getYear() == pb.getYear();
    }

    /** Orders periods by time: year, then type, then position in the year; texts that are no periods compare as texts. */
    public static int compareTo(String a, String b) {
        PeriodType pa = parse(a);
        PeriodType pb = parse(b);
        if (pa == null || pb == null)
            return String.valueOf(a).compareTo(String.valueOf(b));
        int c = Integer.compare(pa.getYear(), pb.getYear());
        if (c == 0)
            c = Integer.compare(pa.getType(), pb.getType());
        return c != 0 ? c : Integer.compare(pa.getPeriod(), pb.getPeriod());
    }

    /** The period n periods of its own type after the given one (n < 0: before), or null when it is no period. */
    static String lead(String number, int n) {
        PeriodType p = parse(number);
        if (p == null)
            return null;
        int perYear = PeriodType.perYear(p.getType());
        int index = p.getYear() * perYear + p.getPeriod() - 1 + n;
        return toPeriodNumber(PeriodType.of(p.getType(), Math.floorDiv(index, perYear), Math.floorMod(index, perYear) + 1));
    }

    /** A period: its type (1 year, 2 half year, 3 quarter, 4 month), year and position in the year (1-based). */
    public static class PeriodType {
        private final int type;
        private final int year;
        private final int period;

        private PeriodType(int type, int year, int period) {
            this.type = type;
            this.year = year;
            this.period = period;
        }

        public static PeriodType of(int type, int year, int period) {
            return new PeriodType(type, year, period);
        }

        static int perYear(int type) {
            return type == 2 ? 2 : type == 3 ? 4 : type == 4 ? 12 : 1;
        }

        public int getType() {
            return type;
        }

        public int getYear() {
            return year;
        }

        public int getPeriod() {
            return period;
        }
    }
}
