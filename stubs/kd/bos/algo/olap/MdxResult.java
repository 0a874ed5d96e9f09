/* Stand-in for the platform's in-memory MDX engine (kd.bos.algo.olap): NOT an engine. It keeps the cube input it was
 * opened with and answers executeMdxQuery with those fact rows as cells, unaggregated; it evaluates no MDX and no member
 * expressions. This file: a query answer, the cells of the fact rows. */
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
