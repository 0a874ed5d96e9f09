/*
 * Stand-in for the platform's entity query service (kd.bos.servicehelper.QueryServiceHelper): reads the in-memory
 * EntityStore; each result row holds the selected fields under their path ("model.id") or alias.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    /** Rows sorted by orderBy ("field [desc], ...") and cut to top (not cut when top <= 0). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(EntityStore.select(entityName, selectFields, filters, orderBy, top));
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.select(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !EntityStore.find(entityName, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = EntityStore.fields(selectFields);
        String[] columns = new String[fields.size()];
        for (int i = 0; i < columns.length; i++)
            columns[i] = fields.get(i)[1];
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : EntityStore.select(entityName, selectFields, filters, orderBy, top)) {
            Object[] value = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                value[i] = row.get(columns[i]);
            values.add(value);
        }
        return DataSet.of(columns, values);
    }
}
