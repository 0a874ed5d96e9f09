/* Stand-in for the platform's cached row set (kd.bos.algo.CachedDataSet): rows kept in memory under a cache id. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CachedDataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final String cacheId;

    CachedDataSet(RowMeta rowMeta, List<Object[]> rows, String cacheId) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.cacheId = cacheId;
    }

    String getCacheId() {
        return cacheId;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Rows from index start, at most count of them. */
    public Iterator<Row> iterator(int start, int count) {
        List<Row> list = new ArrayList<>();
        for (int i = start; i < Math.min(rows.size(), start + count); i++) {
            list.add(new Row(rowMeta, rows.get(i)));
        }
        return list.iterator();
    }

    /** Drops the rows from the cache. */
    public void close() {
        Algo.removeCache(this);
    }
}
