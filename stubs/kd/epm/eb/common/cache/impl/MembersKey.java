/* Stand-in for the sibling module's member-combination key (kd.epm.eb.common.cache.impl.MembersKey): a value key over Object[]. */
package kd.epm.eb.common.cache.impl;

import java.util.Arrays;

public class MembersKey {
    private final Object[] keys;
    private boolean detail;

    public MembersKey(Object[] keys) {
        this.keys = keys;
    }

    public static MembersKey of(String[] keys) {
        return new MembersKey(keys);
    }

    public Object[] getKeys() {
        return keys;
    }

    public boolean isDetail() {
        return detail;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(keys, ((MembersKey) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
