/* Stand-in for the platform's row set (kd.bos.algo.DataSet): a list of rows read once, front to back.
 * Other stand-ins build DataSets with DataSet.of(columns, rows). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** A data set of the given column names (all typed as Object) over the given rows. */
    public static DataSet of(String[] columns, List<Object[]> rows) {
        Field[] fields = new Field[columns.length];
        for (int i = 0; i < columns.length; i++) {
            fields[i] = new Field(columns[i], null);
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    /** Iterates the rows not read yet; reading moves the data set on. */
    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return new Row(rowMeta, rows.get(pos++));
            }
        };
    }

    /** Reads the remaining rows into a cached data set kept under the hint's cache id. */
    public CachedDataSet cache(CacheHint hint) {
        CachedDataSet cached = new CachedDataSet(rowMeta, new ArrayList<>(rows.subList(pos, rows.size())), hint.getCacheId());
        pos = rows.size();
        Algo.putCache(cached, hint);
        return cached;
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
