/*
 * Token ")" whose sid constant is RIGHT_PARENTHESES_OP (2), ranked priority 8 alongside "(" in
 * OperationType.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * 操作符 )
 */
public class RightParentheses extends AbstractOper {
    public static final int sid = RIGHT_PARENTHESES_OP;

    public static final String OPER = ")";

    @Override
    public int getSID() {
        return 0;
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
