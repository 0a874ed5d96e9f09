/*
 * Keyword AND token; it shares the LOGIC_AND_OP SID, and so priority tier 2, with LogicAndOper.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class AndOper extends AbstractOper {

    public static final int sid = LOGIC_AND_OP;

    public static final String OPER = "AND";

    @Override
    public int getSID() {
        return sid;
    }

    @Override
    public String getOper() {
        return OPER;
    }

    @Override
    public String toString() {
        return getOper();
    }

    /**
     * Replaces AND with && padded by a space on each side in script text.
     */
    @Override
    public String getOperForShrek() {
        return " && ";
    }
}
