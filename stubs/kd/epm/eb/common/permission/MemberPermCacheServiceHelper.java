/*
 * Stand-in for the sibling module's member permission service (kd.epm.eb.common.permission.MemberPermCacheServiceHelper).
 * Permissions come from the seed: settings.permissions = { "<dimNumber>": { "read": [numbers], "write": [numbers] } }.
 * A listed member grants its whole subtree, "write" members are readable too; an absent dimension or kind is unrestricted.
 */
package kd.epm.eb.common.permission;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import standin.Seed;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class MemberPermCacheServiceHelper {

    private MemberPermCacheServiceHelper() {
    }

    /** The write permissions of the model's dimensions (users are not told apart). */
    public static IMemberPermCache build(Long userId, Object modelId, Long busModelId, String[] dimNumbers) {
        Long model = Long.valueOf(String.valueOf(modelId));
        Map<String, Set<String>> writable = new HashMap<>();
        for (String dim : dimNumbers)
            writable.put(dim, permitted(model, dim, "write"));
        return (dim, member) -> writable.get(dim) == null || writable.get(dim).contains(member);
    }

    /** Numbers of the members of the dimension permitted for kind ("read" or "write"), or null when unrestricted. */
    public static Set<String> permitted(Long modelId, String dimNumber, String kind) {
        JSONObject dimPerms = Seed.settings().getJSONObject("permissions") == null ? null
                : Seed.settings().getJSONObject("permissions").getJSONObject(dimNumber);
        if (dimPerms == null || !dimPerms.containsKey(kind))
            return null;
        Set<String> listed = new LinkedHashSet<>();
        addAll(listed, dimPerms.getJSONArray(kind));
        if ("read".equals(kind))
            addAll(listed, dimPerms.getJSONArray("write"));
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        Set<String> permitted = new LinkedHashSet<>(listed);
        for (String number : listed) {
            Member member = dimension == null ? null : dimension.getMember(number);
            if (member != null)
                member.getAllMembers().forEach(m -> permitted.add(m.getNumber()));
        }
        return permitted;
    }

    private static void addAll(Set<String> set, JSONArray numbers) {
        for (int i = 0; numbers != null && i < numbers.size(); i++)
            set.add(numbers.getString(i));
    }
}
