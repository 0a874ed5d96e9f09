/* Stand-in for the platform's delete service (kd.bos.servicehelper.operation.DeleteServiceHelper): removes from the in-memory EntityStore. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Deletes the entity's records meeting the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }
}
