/* Stand-in for the sibling module's member services (kd.epm.eb.common.utils.MemberServiceHelper), answered from the model cache. */
package kd.epm.eb.common.utils;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class MemberServiceHelper {

    private MemberServiceHelper() {
    }

    /** A long number "A!B!C" as an MDX member path "[A].[B].[C]". */
    public static String getMdx(String longNumber) {
        if (longNumber == null)
            return null;
        StringBuilder mdx = new StringBuilder();
        for (String part : longNumber.split("!"))
            mdx.append(mdx.length() == 0 ? "" : ".").append('[').append(part).append(']');
        return mdx.toString();
    }

    /** Numbers of the members that do not aggregate ("hasAgg": false). */
    public static Set<String> getNotAggMember(Long modelId, IModelCacheHelper modelCache) {
        Set<String> numbers = new LinkedHashSet<>();
        for (Dimension dimension : modelCache.getDimensionList()) {
            for (Member member : dimension.getAllMembers()) {
                if (!member.hasAgg())
                    numbers.add(member.getNumber());
            }
        }
        return numbers;
    }

    /** Numbers of the members with a datatype that is not a number (kept in the other-data table). */
    public static Set<String> getOtherMember(Object modelId, IModelCacheHelper modelCache) {
        Set<String> numbers = new LinkedHashSet<>();
        for (Dimension dimension : modelCache.getDimensionList()) {
            for (Member member : dimension.getAllMembers()) {
                if (member.getDatatype() != null && !MetricDataTypeEnum.isNumber(member.getDatatype()))
                    numbers.add(member.getNumber());
            }
        }
        return numbers;
    }

    public static void memberNotExist(String dimNumber, String memberNumber, Long viewId) {
        throw new KDBizException("member not found: " + dimNumber + "." + memberNumber + (viewId == null ? "" : " in view " + viewId));
    }

    /** Dimension number to the id of its none member (the dimension's "noneNumber"). */
    public static Map<String, Long> queryNoneMemberIds(Long modelId) {
        Map<String, Long> ids = new HashMap<>();
        for (Dimension dimension : ModelCacheContext.getOrCreate(modelId).getDimensionList()) {
            Member none = dimension.getMember(dimension.getNoneNumber());
            if (none != null)
                ids.put(dimension.getNumber(), none.getId());
        }
        return ids;
    }
}
