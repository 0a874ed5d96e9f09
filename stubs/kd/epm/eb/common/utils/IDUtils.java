/* Stand-in for the sibling module's id helpers (kd.epm.eb.common.utils.IDUtils): null and 0 both mean "no id". */
package kd.epm.eb.common.utils;

public final class IDUtils {
    private IDUtils() {
    }

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    /** The id as a Long; null gives 0. */
    public static Long toLong(Object id) {
        if (id == null)
            return 0L;
        if (id instanceof Number)
            return ((Number) id).longValue();
        String text = id.toString().trim();
        return text.isEmpty() ? 0L : Long.valueOf(text);
    }

    public static boolean equals(Long a, Long b) {
        return toLong(a).longValue() == toLong(b).longValue();
    }
}
