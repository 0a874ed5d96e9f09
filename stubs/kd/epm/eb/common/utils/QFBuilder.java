/* Stand-in for the sibling module's filter builder (kd.epm.eb.common.utils.QFBuilder): collects platform QFilters (all must hold). */
package kd.epm.eb.common.utils;

import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;

public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public void add(QFilter filter) {
        if (filter != null)
            filters.add(filter);
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] toArrays() {
        return toArray();
    }
}
