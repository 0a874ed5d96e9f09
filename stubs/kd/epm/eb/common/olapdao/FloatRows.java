/* Stand-in for the sibling module's floating-row answer (kd.epm.eb.common.olapdao.FloatRows): a report area's floating
 * dimensions and the member combinations found for them. */
package kd.epm.eb.common.olapdao;

import java.util.List;

public class FloatRows {
    private final String number;
    private final int seq;
    private final List<String> floatDims;
    private List<?> floatRows;

    public FloatRows(String number, int seq, List<String> floatDims) {
        this.number = number;
        this.seq = seq;
        this.floatDims = floatDims;
    }

    public String getNumber() {
        return number;
    }

    public List<?> getFloatRows() {
        return floatRows;
    }

    public void setFloatRows(List<?> floatRows) {
        this.floatRows = floatRows;
    }

    @Override
    public String toString() {
        return number + "#" + seq + floatDims + "=" + floatRows;
    }

    /** One floating row: the members of the floating dimensions. */
    public static class FloatRow {
        private List<String> colItems;

        public List<String> getColItems() {
            return colItems;
        }

        public void setColItems(List<String> colItems) {
            this.colItems = colItems;
        }

        @Override
        public String toString() {
            return String.valueOf(colItems);
        }
    }
}
