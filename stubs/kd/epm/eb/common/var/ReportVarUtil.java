/*
 * Stand-in for the sibling module's report variables (kd.epm.eb.common.var.ReportVarUtil). This stand-in keeps no report
 * variables: every rule sees none (the callers then take the rule's members as written).
 */
package kd.epm.eb.common.var;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ReportVarUtil {
    private ReportVarUtil() {
    }

    /** Variable number to its values (dimension number to member numbers) for the process type and model: none here. */
    public static Map<String, Map<String, Set<String>>> getVarValuesByRule(String processType, Long modelId) {
        return new HashMap<>();
    }
}
