/* Stand-in for the sibling module's metric helpers (kd.epm.eb.common.utils.MetricUtils). */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

import java.util.HashSet;
import java.util.Set;

public final class MetricUtils {
    private MetricUtils() {
    }

    /** The numbers of the model's metrics that do not aggregate. */
    public static Set<String> getNotAggMetric(IModelCacheHelper modelCache) {
        Set<String> numbers = new HashSet<>();
        for (Member member : modelCache.getMembers(SysDimensionEnum.Metric.getNumber())) {
            if (!member.hasAgg())
                numbers.add(member.getNumber());
        }
        return numbers;
    }
}
