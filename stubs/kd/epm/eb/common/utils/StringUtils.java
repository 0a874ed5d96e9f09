/* Stand-in for the sibling module's string helpers (kd.epm.eb.common.utils.StringUtils): hands on to commons-lang3. */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return org.apache.commons.lang3.StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static String join(Collection<String> items, char separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String join(Object[] items, char separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    /** The trimmed, non-empty parts of a ','-separated text. */
    public static List<String> asList(String text) {
        List<String> list = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty())
                    list.add(part.trim());
            }
        }
        return list;
    }

    public static String firstUpperCase(String str) {
        return org.apache.commons.lang3.StringUtils.capitalize(str);
    }
}
