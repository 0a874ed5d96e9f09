/* Stand-in for the sibling module's parse helpers (kd.epm.eb.common.utils.ParseUtils). */
package kd.epm.eb.common.utils;

public final class ParseUtils {
    private ParseUtils() {
    }

    /** A full-width character as its half-width form (the ideographic space as a space); others unchanged. */
    public static char toDBC(char c) {
        if (c == '\u3000')
            return ' ';
        if (c >= '\uFF01' && c <= '\uFF5E')
            return (char) (c - 0xFEE0);
        return c;
    }
}
