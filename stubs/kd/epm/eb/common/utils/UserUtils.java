/* Stand-in for the sibling module's user helpers (kd.epm.eb.common.utils.UserUtils): the current user of the request context. */
package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;

public final class UserUtils {
    private UserUtils() {
    }

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
