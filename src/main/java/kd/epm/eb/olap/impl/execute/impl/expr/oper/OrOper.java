/*
 * Keyword OR token that shares SID LOGIC_OR_OP (23), and so priority 1, with LogicOrOper.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * 操作符 OR
 */
public class OrOper extends AbstractOper {

    public static final int sid = LOGIC_OR_OP;

    public static final String OPER = "OR";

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
     * Replaces OR with || padded by a space on each side in script text, matching how AndOper
     * handles AND.
     */
    @Override
    public String getOperForShrek() {
        return " || ";
    }
}
