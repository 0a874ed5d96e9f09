/*
 * Symbolic && token with SID LOGIC_AND_OP (22) and priority 2; its inherited script form is "&&"
 * with no padding, unlike AndOper's.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * 操作符 &&
 *
 */
public class LogicAndOper extends AbstractOper {

    public static final int sid = LOGIC_AND_OP;

    public static final String OPER = "&&";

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
