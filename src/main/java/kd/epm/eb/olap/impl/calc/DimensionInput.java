/*
 * Feeds a preset list of member rows, described by a RowMeta, into the algo engine as a custom
 * input.
 */
package kd.epm.eb.olap.impl.calc;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;

public class DimensionInput implements CustomizedInput {

    private RowMeta rowMeta;
    private List<Object[]> members;

    @Override
    public Iterator<Object[]> createIterator() {
        // setMembers must be called first; each call returns a fresh iterator over the same list.
        return members.iterator();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public void setMembers(List<Object[]> members){
        this.members = members;
    }

    public List<Object[]> getMembers() {
        return members;
    }

    @Override
    public void close() {

    }
}
