/* Stand-in for the platform's code-supplied row input (kd.bos.algo.CustomizedInput): rows from an iterator. */
package kd.bos.algo;

import java.util.Iterator;

public interface CustomizedInput extends Input {

    RowMeta getRowMeta();

    Iterator<Object[]> createIterator();

    void close();
}
