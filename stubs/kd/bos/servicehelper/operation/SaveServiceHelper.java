/* Stand-in for the platform's save service (kd.bos.servicehelper.operation.SaveServiceHelper): writes to the in-memory EntityStore. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Adds or replaces each record in its entity's list; returns the same objects, ids assigned. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs)
            EntityStore.save(obj);
        return objs;
    }
}
