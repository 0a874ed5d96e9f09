/* Stand-in for the platform's string helpers (kd.bos.dataentity.utils.StringUtils). */
package kd.bos.dataentity.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Concatenates the parts with no separator. */
    public static String join(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts)
            sb.append(part);
        return sb.toString();
    }
}
