/* Stand-in for the sibling module's Shrek query reader (kd.epm.eb.common.shrek.controller.ShrekOlapReader): iterates the
 * rows [value, members of the command's dimensions in order...] of a ShrekOlapServiceHelper query. */
package kd.epm.eb.common.shrek.controller;

import java.util.Iterator;
import java.util.List;

public class ShrekOlapReader implements AutoCloseable, Iterator<Object[]> {
    private final Iterator<Object[]> rows;

    protected ShrekOlapReader(List<Object[]> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Object[] next() {
        return rows.next();
    }

    @Override
    public void close() {
    }
}
