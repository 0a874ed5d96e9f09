/* Stand-in for the platform's SQL builder (kd.bos.db.SqlBuilder): SQL text with its "?" parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(text);
        params.addAll(Arrays.asList(args));
        return this;
    }

    /** Appends " field in (?, ...)" over the values; no values match nothing. */
    public SqlBuilder appendIn(String field, Object[] values) {
        if (values.length == 0)
            return append(" (1 = 0)");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            marks.append(i == 0 ? "?" : ", ?");
        return append(" " + field + " in (" + marks + ")", values);
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
