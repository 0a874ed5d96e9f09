/*
 * Abstract base for dimension member expressions, declaring nothing beyond IExpress.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.face.IExpress;

/**
 * 维度成员表达式基类
 */
public abstract class MemberExpr implements IExpress {

    public MemberExpr() {
        super();
    }

}
