/*
 * Stand-in for the sibling module's budget data helpers (kd.epm.eb.common.utils.BgDataUtils): the key of a cell's member
 * combination (the fact tables' fdimid), a 64-bit hash of dimension and member numbers.
 */
package kd.epm.eb.common.utils;

import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class BgDataUtils {
    private BgDataUtils() {
    }

    /** The key of the members (numbers[i] of dimensions[i]); the entity member is left out when ignOrgDim. Never 0. */
    public static Long calcKey(String[] dimensions, String[] numbers, Map<String, Dimension> dimensionMap, boolean ignOrgDim, LogStats stats) {
        Hasher hasher = Hashing.murmur3_128().newHasher();
        for (int i = 0; i < dimensions.length; i++) {
            if (ignOrgDim && SysDimensionEnum.Entity.getNumber().equals(dimensions[i]))
                continue;
            hasher.putString(dimensions[i], StandardCharsets.UTF_8).putChar('\u0000')
                    .putString(String.valueOf(numbers[i]), StandardCharsets.UTF_8).putChar('\u0001');
        }
        long key = hasher.hash().asLong() & Long.MAX_VALUE;
        return key == 0L ? 1L : key;
    }
}
