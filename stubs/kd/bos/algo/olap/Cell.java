/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: one answer cell: its members and its value (null when empty). */
package kd.bos.algo.olap;

public class Cell {

    private final Member[] memberContext;
    private final Object value;

    public Cell(Member[] memberContext, Object value) {
        this.memberContext = memberContext;
        this.value = value;
    }

    public Member[] getMemberContext() {
        return memberContext;
    }

    public Object getValue() {
        return value;
    }
}
