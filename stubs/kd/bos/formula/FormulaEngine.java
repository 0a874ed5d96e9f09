/* Stand-in for the platform's spreadsheet formula engine (kd.bos.formula.FormulaEngine): hands the arithmetic
 * ("=A-B", "=(A-B)/B", ...) to commons-jexl3; variables are looked up in the given map, an empty one counts as 0; a
 * variable whose name is no identifier (a data row index "1") is read where the formula has it as a whole token. */
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlOperator;
import org.apache.commons.jexl3.MapContext;

public class FormulaEngine {

    /** Empty operands count as 0 (lenient per operator); a failed division is an error, not 0 (strict overall). */
    private static final JexlEngine JEXL = new JexlBuilder().arithmetic(new JexlArithmetic(false) {
        @Override
        public boolean isStrict() {
            return true;
        }

        @Override
        public boolean isStrict(JexlOperator operator) {
            return false;
        }

        @Override
        public Object divide(Object left, Object right) {
            if (right == null || toBigDecimal(right).signum() == 0) {
                throw new ArithmeticException("Division by zero");
            }
            return super.divide(left, right);
        }
    }).strict(false).silent(false).create();

    /** Compiles a formula; a leading "=" is dropped. */
    public static Expr parseFormula(String formula) {
        String text = formula.trim();
        if (text.startsWith("=")) {
            text = text.substring(1);
        }
        try {
            return new Expr(formula, JEXL.createExpression(text));
        } catch (JexlException e) {
            throw new FormulaException("Bad formula: " + formula, e);
        }
    }

    /** Evaluates the formula over the variables; a number comes back as BigDecimal; division by zero throws ArithmeticException. */
    public static Object execExcelFormula(Expr expr, Map<String, Object> variables) {
        try {
            Object value = evaluate(expr, variables);
            return value instanceof Number && !(value instanceof BigDecimal) ? new BigDecimal(value.toString()) : value;
        } catch (JexlException e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof ArithmeticException) {
                    throw (ArithmeticException) cause;
                }
            }
            throw new FormulaException("Formula failed: " + expr, e);
        }
    }

    /** Variables named by no identifier (data row indexes such as "1", "2") are read where the formula has them as a
     *  whole token: those tokens are renamed, so "=(1-2)/2" reads rows 1 and 2, not constants. */
    private static Object evaluate(Expr expr, Map<String, Object> variables) {
        String text = expr.getExpression().getSourceText();
        Map<String, Object> named = new HashMap<>();
        boolean renamed = false;
        for (Map.Entry<String, Object> entry : variables.entrySet()) {
            String key = entry.getKey();
            if (key != null && !key.matches("[A-Za-z_$][\\w$]*")) {
                String name = "__row" + named.size();
                String replaced = text.replaceAll("(?<![\\w.$])" + Pattern.quote(key) + "(?![\\w.$])", name);
                if (!replaced.equals(text)) {
                    text = replaced;
                    named.put(name, entry.getValue());
                    renamed = true;
                    continue;
                }
            }
            named.put(key, entry.getValue());
        }
        return (renamed ? JEXL.createExpression(text) : expr.getExpression()).evaluate(new MapContext(named));
    }
}
