/* Stand-in for the sibling module's Shrek row reader (kd.epm.eb.common.olapdao.BgmdOlapReader): iterates the rows a
 * BgmdShrekDao read produced (see BgmdShrekDao for the layouts). */
package kd.epm.eb.common.olapdao;

import java.util.Iterator;
import java.util.List;

public class BgmdOlapReader implements AutoCloseable, Iterator<Object[]> {
    private final Iterator<Object[]> rows;

    BgmdOlapReader(List<Object[]> rows) {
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
