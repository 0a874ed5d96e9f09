/* Stand-in for the sibling module's map helpers (kd.epm.eb.common.utils.MapUtils). */
package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class MapUtils {
    private MapUtils() {
    }

    /** Whether every entry of part is also in map (e.g. a data row's members in a cell's members). */
    public static boolean contains(Map<String, String> part, Map<String, String> map) {
        if (part == null || part.isEmpty())
            return true;
        if (map == null)
            return false;
        for (Map.Entry<String, String> entry : part.entrySet()) {
            if (!map.containsKey(entry.getKey()) || !Objects.equals(entry.getValue(), map.get(entry.getKey())))
                return false;
        }
        return true;
    }

    /** Adds the members of from to those of into, per key. */
    public static void mergeMap(Map<String, Set<String>> from, Map<String, Set<String>> into) {
        if (from == null || into == null)
            return;
        for (Map.Entry<String, Set<String>> entry : from.entrySet()) {
            Set<String> members = into.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>());
            if (entry.getValue() != null)
                members.addAll(entry.getValue());
        }
    }
}
