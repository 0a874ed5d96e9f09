/*
 * Division token "/" with SID DIV_OP (9), sharing priority tier 5 with multiplication and mod.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class DivOper extends AbstractOper {

    public static final int sid = DIV_OP;

    public static final String OPER = "/";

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
     * Overrides the inherited true, as multiplication and mod do; + and - keep true.
     */
    @Override
    public boolean isUnion() {
        return false;
    }
}
