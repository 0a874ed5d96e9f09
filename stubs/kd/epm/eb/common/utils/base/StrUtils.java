/* Stand-in for the sibling module's text helpers (kd.epm.eb.common.utils.base.StrUtils). */
package kd.epm.eb.common.utils.base;

public final class StrUtils {
    private StrUtils() {
    }

    /** The pattern with each "{}" replaced by the next argument, in turn; spare "{}" stay. */
    public static String format(String pattern, Object... args) {
        if (pattern == null)
            return null;
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int next = 0;
        for (int at; args != null && next < args.length && (at = pattern.indexOf("{}", from)) >= 0; from = at + 2) {
            sb.append(pattern, from, at).append(args[next++]);
        }
        return sb.append(pattern.substring(from)).toString();
    }
}
