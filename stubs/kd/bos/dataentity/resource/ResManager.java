/* Stand-in for the platform's resource manager (kd.bos.dataentity.resource.ResManager): returns the given text formatted with its args. */
package kd.bos.dataentity.resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ResManager {
    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+)|\\{(\\d+)}|%s");

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String key, String project, Object... args) {
        return format(text, args);
    }

    /** Fills %1, {1} (1-based) and %s (in turn) with the args; unknown places stay as they are. */
    public static String format(String text, Object... args) {
        if (text == null || args == null || args.length == 0)
            return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        int next = 0;
        while (m.find()) {
            String n = m.group(1) != null ? m.group(1) : m.group(2);
            int i = n != null ? Integer.parseInt(n) - 1 : next++;
            String value = i >= 0 && i < args.length ? String.valueOf(args[i]) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
