/* Stand-in for the platform's entity loading service (kd.bos.servicehelper.BusinessDataServiceHelper): reads the in-memory EntityStore. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** Whole records meeting the filters (all properties, whatever is selected). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // Unlike the platform, which fills only the selected properties.
        return EntityStore.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The record with this id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> found = EntityStore.find(entityName, new QFilter("id", "=", pk).toArray());
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** The records with these ids, by id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byId(EntityStore.find(entityName, new QFilter("id", "in", pks).toArray()));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        // selectProperties is ignored here; the platform loads only those properties.
        return byId(EntityStore.find(entityName, filters));
    }

    /** An empty record of the entity, saved with SaveServiceHelper.save. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    private static Map<Object, DynamicObject> byId(List<DynamicObject> records) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject record : records)
            map.put(record.getPkValue(), record);
        return map;
    }
}
