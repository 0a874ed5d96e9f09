/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: a pair of values. */
package kd.bos.algo.olap.util;

public class Pair<K, V> {

    private final K value0;
    private final V value1;

    public Pair(K value0, V value1) {
        this.value0 = value0;
        this.value1 = value1;
    }

    public K getValue0() {
        return value0;
    }

    public V getValue1() {
        return value1;
    }
}
