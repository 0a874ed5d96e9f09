/*
 * Abstract base for logic functions, adding nothing to AbstractFun.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

/**
 * 逻辑方法
 */
public abstract class LogicFun extends AbstractFun {

    public LogicFun() {
    }

}
