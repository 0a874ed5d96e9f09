/*
 * Stand-in for the platform's query filter (kd.bos.orm.query.QFilter): conditions joined by "and", evaluated in memory
 * against entity records. Operators: =, !=, <>, >, >=, <, <=, in, not in, like.
 */
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class QFilter {
    /**
     * Holds only conditions joined by "and"; the platform's QFilter also has or(...), which this
     * stub lacks.
     */
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    /** Adds a condition to this filter and returns it. */
    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[] {property, cp.trim().toLowerCase(), value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the record meets every condition. */
    public boolean test(DynamicObject record) {
        for (Object[] c : conditions) {
            if (!test(record.get((String) c[0]), (String) c[1], c[2]))
                return false;
        }
        return true;
    }

    private static boolean test(Object actual, String cp, Object value) {
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return compare(actual, value) > 0 && actual != null;
            case ">=":
                return compare(actual, value) >= 0 && actual != null;
            case "<":
                return compare(actual, value) < 0 && actual != null;
            case "<=":
                return compare(actual, value) <= 0 && actual != null;
            case "in":
                return in(actual, value);
            case "not in":
                return !in(actual, value);
            case "like":
                return actual != null && String.valueOf(actual).matches(
                        String.valueOf(value).replace(".", "\\.").replace("%", ".*").replace("_", "."));
            default:
                // Operators the platform's QFilter accepts, such as "is null" and "is not null",
                // end here with an IllegalArgumentException instead.
                throw new IllegalArgumentException("unsupported QFilter operator: " + cp);
        }
    }

    private static boolean in(Object actual, Object values) {
        Collection<?> all = values instanceof Collection ? (Collection<?>) values
                : values instanceof Object[] ? Arrays.asList((Object[]) values) : Arrays.asList(values);
        for (Object v : all) {
            if (compare(actual, v) == 0)
                return true;
        }
        return false;
    }

    /** Numbers (and references, booleans, dates) compare by value, anything else by text; null sorts first. */
    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null)
            return a == b ? 0 : a == null ? -1 : 1;
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                // not both numbers: compare as text
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject)
            v = ((DynamicObject) v).getPkValue();
        if (v instanceof Boolean)
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof Date)
            return BigDecimal.valueOf(((Date) v).getTime());
        if (v instanceof Number)
            return new BigDecimal(v.toString());
        if ("true".equals(v) || "false".equals(v))
            return "true".equals(v) ? BigDecimal.ONE : BigDecimal.ZERO;
        return v;
    }
}
