/* Stand-in for the platform's formula error (kd.bos.formula.excel.FormulaException). */
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {

    public FormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
