/*
 * Stand-in for the platform's entity record (kd.bos.dataentity.entity.DynamicObject): property values by name,
 * names matched without regard to case; a path like "model.id" resolves through reference objects.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    /** The entity (form) this record belongs to; may be null for reference objects. */
    public String getEntityName() {
        return entityName;
    }

    /** The live property map, keys in lower case. */
    public Map<String, Object> getValues() {
        return values;
    }

    public void set(String name, Object value) {
        values.put(name.toLowerCase(), value);
    }

    /** The value of a property or of a dotted path through references; null if absent. */
    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key))
            return values.get(key);
        int dot = key.indexOf('.');
        if (dot < 0)
            return null;
        Object ref = values.get(key.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(dot + 1)) : null;
    }

    public Object getPkValue() {
        return get("id");
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    /** A reference gives its id; absent or blank gives 0. */
    public long getLong(String name) {
        BigDecimal v = getBigDecimal(name);
        return v == null ? 0L : v.longValue();
    }

    public int getInt(String name) {
        BigDecimal v = getBigDecimal(name);
        return v == null ? 0 : v.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject)
            v = ((DynamicObject) v).getPkValue();
        if (v == null || v.toString().trim().isEmpty())
            return null;
        if (v instanceof Boolean)
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    /** true for Boolean true, "1" or "true". */
    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    @Override
    public String toString() {
        return (entityName == null ? "" : entityName) + values;
    }
}
