/* Stand-in for the platform's in-memory MDX engine (kd.bos.algo.olap): NOT an engine. It keeps the cube input it was
 * opened with and answers executeMdxQuery with those fact rows as cells, unaggregated; it evaluates no MDX and no member
 * expressions. This file: one answer cell: the members of a fact row and its value. */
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
