/* Stand-in for the OLAP client's cell key (kd.bos.olap.common.MembersKey): the member numbers of a cell, by dimension order. */
package kd.bos.olap.common;

import java.util.Arrays;

public class MembersKey {

    private final Object[] keys;

    public MembersKey(Object... keys) {
        this.keys = keys;
    }

    public Object getKey(int index) {
        return keys[index];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(keys, ((MembersKey) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }
}
