/*
 * Stand-in for the platform's entity storage behind the service helpers: records by entity name, built from the seed's
 * "entities" section (rebuilt when standin.Seed.version() changes) plus the code's own saves and deletes.
 * A seed record is a JSON object; an inline object is a reference (at least its "id"), an array of objects an entry
 * collection. Loads hand out copies, so changes count only once saved.
 */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import standin.Seed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EntityStore {
    private static final Map<String, List<DynamicObject>> RECORDS = new HashMap<>();
    private static int version = -1;

    private EntityStore() {
    }

    /** Copies of the entity's records that meet all filters (none: all records). */
    public static synchronized List<DynamicObject> find(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : records(entityName)) {
            if (matches(record, filters))
                found.add(copy(record));
        }
        return found;
    }

    /** Adds the record or replaces the one with its id; an id of 0 or none is assigned first. */
    public static synchronized void save(DynamicObject obj) {
        if (obj.getEntityName() == null)
            throw new IllegalArgumentException("record without entity name: " + obj);
        if (obj.getLong("id") == 0L)
            obj.set("id", ID.genLongId());
        List<DynamicObject> list = records(obj.getEntityName());
        list.removeIf(r -> r.getLong("id") == obj.getLong("id"));
        list.add(copy(obj));
    }

    public static synchronized int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> list = records(entityName);
        int before = list.size();
        list.removeIf(r -> matches(r, filters));
        return before - list.size();
    }

    /** Query rows: one object per record holding the selected fields ("path" or "path [as] alias"); references give their id. */
    public static List<DynamicObject> select(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> records = find(entityName, filters);
        if (orderBy != null && !orderBy.trim().isEmpty())
            records.sort(order(orderBy));
        if (top > 0 && records.size() > top)
            records = records.subList(0, top);
        List<DynamicObject> rows = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            DynamicObject row = new DynamicObject(entityName);
            for (String[] field : fields(selectFields)) {
                Object value = record.get(field[0]);
                row.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Pairs of (path, name) of a select list. */
    public static List<String[]> fields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty())
                fields.add(new String[] {words[0], words[words.length - 1]});
        }
        return fields;
    }

    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> all = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(r -> sortKey(r.get(words[0])),
                    Comparator.nullsFirst(EntityStore::compareKeys));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1]))
                one = one.reversed();
            all = all == null ? one : all.thenComparing(one);
        }
        return all;
    }

    private static Object sortKey(Object value) {
        if (value instanceof DynamicObject)
            value = ((DynamicObject) value).getPkValue();
        return value instanceof Number ? new BigDecimal(value.toString()) : value == null ? null : value.toString();
    }

    private static int compareKeys(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal)
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        return a.toString().compareTo(b.toString());
    }

    private static boolean matches(DynamicObject record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record))
                    return false;
            }
        }
        return true;
    }

    private static List<DynamicObject> records(String entityName) {
        if (version != Seed.version()) {
            RECORDS.clear();
            JSONObject entities = Seed.entities();
            for (String name : entities.keySet()) {
                List<DynamicObject> list = RECORDS.computeIfAbsent(name.toLowerCase(), k -> new ArrayList<>());
                for (Object record : entities.getJSONArray(name))
                    list.add(fromJson(name, (JSONObject) record));
            }
            version = Seed.version();
        }
        return RECORDS.computeIfAbsent(entityName.toLowerCase(), k -> new ArrayList<>());
    }

    private static DynamicObject fromJson(String entityName, JSONObject json) {
        DynamicObject obj = new DynamicObject(entityName);
        for (Map.Entry<String, Object> e : json.entrySet())
            obj.set(e.getKey(), fromJson(e.getValue()));
        return obj;
    }

    private static Object fromJson(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof JSONObject)
            return fromJson(null, (JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (array.stream().allMatch(v -> v instanceof JSONObject)) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                for (Object v : array)
                    entries.add(fromJson(null, (JSONObject) v));
                return entries;
            }
            List<Object> list = new ArrayList<>(array.size());
            for (Object v : array)
                list.add(fromJson(v));
            return list;
        }
        return value;
    }

    private static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getEntityName());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet())
            copy.set(e.getKey(), copyValue(e.getValue()));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject)
            return copy((DynamicObject) value);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection entries = new DynamicObjectCollection();
            for (DynamicObject entry : (DynamicObjectCollection) value)
                entries.add(copy(entry));
            return entries;
        }
        return value;
    }
}
