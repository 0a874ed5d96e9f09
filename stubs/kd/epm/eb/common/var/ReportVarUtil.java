/*
 * Stand-in for the sibling module's report variables (kd.epm.eb.common.var.ReportVarUtil): the variables come from the
 * seed's settings.reportVars ({"<variable number>": {"<dimension number>": ["<member number>", ...]}}); none seeded,
 * every rule sees none (the callers then take the rule's members as written).
 */
package kd.epm.eb.common.var;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import standin.Seed;

public final class ReportVarUtil {
    private ReportVarUtil() {
    }

    /** Variable number to its values (dimension number to member numbers), the same for every process type and model. */
    public static Map<String, Map<String, Set<String>>> getVarValuesByRule(String processType, Long modelId) {
        Map<String, Map<String, Set<String>>> vars = new HashMap<>();
        JSONObject seeded = Seed.settings().getJSONObject("reportVars");
        if (seeded != null) {
            for (String var : seeded.keySet()) {
                JSONObject dims = seeded.getJSONObject(var);
                Map<String, Set<String>> values = vars.computeIfAbsent(var, k -> new HashMap<>());
                for (String dim : dims.keySet())
                    values.put(dim, new LinkedHashSet<>(dims.getJSONArray(dim).toJavaList(String.class)));
            }
        }
        return vars;
    }
}
