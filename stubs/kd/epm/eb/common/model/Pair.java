/* Stand-in for the sibling module's pair (kd.epm.eb.common.model.Pair). */
package kd.epm.eb.common.model;

public class Pair<K, V> {
    private final K first;
    private final V second;

    public Pair(K first, V second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
