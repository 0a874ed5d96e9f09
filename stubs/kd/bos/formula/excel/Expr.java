/* Stand-in for the platform's parsed spreadsheet formula (kd.bos.formula.excel.Expr): the formula text compiled by commons-jexl3. */
package kd.bos.formula.excel;

import org.apache.commons.jexl3.JexlExpression;

public class Expr {

    private final String formula;
    private final JexlExpression expression;

    public Expr(String formula, JexlExpression expression) {
        this.formula = formula;
        this.expression = expression;
    }

    public JexlExpression getExpression() {
        return expression;
    }

    @Override
    public String toString() {
        return formula;
    }
}
