/*
 * NOT token with SID LOGIC_NOT_OP (21) and text NOT, both identical to LogicNotOper's; priority
 * tier 6.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class NotOper extends AbstractOper {

    public static final int sid = LOGIC_NOT_OP;

    public static final String OPER = "NOT";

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

}
