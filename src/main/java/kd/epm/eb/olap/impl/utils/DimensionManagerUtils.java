/*
 * Checks the cube id passed for dimension loading and throws a business exception when it is null
 * or 0; any other id returns null.
 */
package kd.epm.eb.olap.impl.utils;

import java.util.Collection;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.api.metadata.IKDDimension;

public class DimensionManagerUtils {

    public static Collection<IKDDimension> loadDimension(Long cubeId) {
        if (null == cubeId || 0 == cubeId) {
            throw new KDBizException("error parameter! cubeId is null or 0.");
        }

        return null;
    }
}
