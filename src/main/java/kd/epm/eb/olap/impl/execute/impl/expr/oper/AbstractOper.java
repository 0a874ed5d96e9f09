/*
 * Base for operator tokens: each subclass supplies a numeric SID and its text, and inherits
 * OperationType's constants and priority table.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public abstract class AbstractOper extends OperationType {

    public abstract int getSID();

    public abstract String getOper();

    /**
     * 得到脚本中操作符
     */
    public String getOperForShrek() {
        // Defaults to the plain operator text; subclasses override it where the script spelling
        // differs.
        return getOper();
    }

    /**
     * Returns true unless overridden; DivOper, ModOper and MultiplyOper return false.
     */
    public boolean isUnion() {
        return true;
    }

}
