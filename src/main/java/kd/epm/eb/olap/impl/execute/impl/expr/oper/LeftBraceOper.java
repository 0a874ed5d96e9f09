/*
 * Token "{" with SID LEFT_BRACE_OP (5); getPRI has no case for it, so comparePRI treats it as
 * priority -1.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class LeftBraceOper extends AbstractOper {

    public static final int sid = LEFT_BRACE_OP;

    public static final String OPER ="{";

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
