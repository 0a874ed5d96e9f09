/*
 * Stand-in for the sibling module's range analysis (kd.epm.eb.common.utils.AnalyzeRangeUtils): member conditions
 * (number + RangeEnum index) to member numbers on the view (or dimension) tree. A condition number that is a key of
 * varValues stands for that variable's members of the dimension. Period variables (varList) and property
 * conditions are not evaluated.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.f7.MemberCondition;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AnalyzeRangeUtils {

    private AnalyzeRangeUtils() {
    }

    /** The numbers the conditions take; with onlyLeaf only the leaves among them. */
    public static Set<String> analyzeMemberConditionToMember(String dimNumber, Long viewId, List<MemberCondition> conditions,
            IModelCacheHelper modelCache, MemberPropCache propCache, Map<String, Map<String, Set<String>>> varValues,
            DynamicObjectCollection varList, boolean onlyLeaf) {
        Set<String> numbers = new LinkedHashSet<>();
        if (conditions == null)
            return numbers;
        for (MemberCondition condition : conditions) {
            int range = condition.getRange() == null ? RangeEnum.ONLY.getIndex() : Integer.parseInt(condition.getRange());
            Map<String, Set<String>> var = varValues == null ? null : varValues.get(condition.getNumber());
            Set<String> bases = var == null ? Collections.singleton(condition.getNumber())
                    : var.getOrDefault(dimNumber, Collections.emptySet());
            for (String base : bases) {
                for (Member member : modelCache.getMember(dimNumber, viewId, base, range)) {
                    if (!onlyLeaf || member.isLeaf())
                        numbers.add(member.getNumber());
                }
            }
        }
        return numbers;
    }
}
