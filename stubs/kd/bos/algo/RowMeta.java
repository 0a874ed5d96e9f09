/* Stand-in for the platform's row-set metadata (kd.bos.algo.RowMeta): the ordered fields of a row. */
package kd.bos.algo;

import java.io.Serializable;

public class RowMeta implements Serializable {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** Index of the field with this name (case-insensitive, as SQL column labels are), or -1. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
