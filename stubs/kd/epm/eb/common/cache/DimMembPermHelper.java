/* Stand-in for the sibling module's member permission helper (kd.epm.eb.common.cache.DimMembPermHelper): permitted members from the seed's settings.permissions; null means unrestricted. */
package kd.epm.eb.common.cache;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;

import java.util.LinkedHashSet;
import java.util.Set;

public final class DimMembPermHelper {

    private DimMembPermHelper() {
    }

    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long busModelId, DimMembPermType type, boolean withChildren) {
        return MemberPermCacheServiceHelper.permitted(modelId, dimNumber, type.name().toLowerCase());
    }

    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long busModelId, DataPermTypeEnum type, boolean withChildren) {
        return MemberPermCacheServiceHelper.permitted(modelId, dimNumber, type.name().toLowerCase());
    }

    public static Set<Long> getPermMembIds(Long userId, String dimNumber, Long modelId, Long busModelId, DataPermTypeEnum type, boolean withChildren) {
        Set<String> numbers = getPermMembNumbers(dimNumber, modelId, busModelId, type, withChildren);
        if (numbers == null)
            return null;
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        Set<Long> ids = new LinkedHashSet<>();
        for (String number : numbers) {
            Member member = dimension == null ? null : dimension.getMember(number);
            if (member != null)
                ids.add(member.getId());
        }
        return ids;
    }
}
