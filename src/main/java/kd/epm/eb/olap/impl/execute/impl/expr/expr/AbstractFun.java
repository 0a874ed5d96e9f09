/*
 * Base for function expression nodes; holds the function key that subclasses use when building
 * panel keys.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.face.IExpress;

public abstract class AbstractFun implements IExpress {

    private String funKey;


    public void setFunKey(String funKey) {
        this.funKey = funKey;
    }

    public String getFunKey() {
        return funKey;
    }
}
