/* Stand-in for the sibling module's Shrek rule helper (kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper): trims a
 * calculation range to the members that have data in the dataset's cube of the CubeStore. */
package kd.epm.eb.common.shrek.service;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.CubeStore;

import java.util.Map;
import java.util.Set;

public final class ShrekExecuteServiceHelper {

    private ShrekExecuteServiceHelper() {
    }

    /**
     * For each dimension of the range the requested members that cover data inside the whole range (a non-leaf member
     * covers its leaves); skipDims come back as given; an empty map when the range holds no data.
     */
    public static Map<String, Set<String>> analyzeRange(Model model, Dataset dataset, Set<String> skipDims,
                                                        Map<String, Set<String>> range) {
        return CubeStore.dataRange(model, CubeStore.cubeNumber(dataset), skipDims, range);
    }
}
