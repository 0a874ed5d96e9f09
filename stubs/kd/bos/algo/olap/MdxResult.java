/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: a query answer, its cells. */
package kd.bos.algo.olap;

import java.util.Iterator;
import java.util.List;

public class MdxResult {

    private final List<Cell> cells;

    public MdxResult(List<Cell> cells) {
        this.cells = cells;
    }

    public Iterator<Cell> getCellIterator() {
        return cells.iterator();
    }
}
