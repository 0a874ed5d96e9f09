/*
 * Abstract base for set-valued expressions that carry the number of the dimension they select
 * from. Shrek-string rendering and range analysis are refused by throwing KDBizException, and none
 * of the set functions here override them.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;

/**
 * 表示集合类型表达式
 * 
 */
public abstract class SetFun extends AbstractFun {

    /**
     * Dimension number used by subclasses to look up the dimension, its view and members;
     * SiblingFun also compares it with other dimensions during checking.
     */
    private String dimNumber;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        throw new KDBizException("unsupported analyze");
    }

}
