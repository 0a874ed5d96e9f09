/* Stand-in for the sibling module's global ids (kd.epm.eb.common.utils.GlobalIdUtil): hands on to the platform's id counter. */
package kd.epm.eb.common.utils;

import kd.bos.id.ID;

public final class GlobalIdUtil {
    private GlobalIdUtil() {
    }

    public static Long genGlobalLongId() {
        return ID.genLongId();
    }
}
