/*
 * Helpers for the expression parser. One reads the dimension number from the dimension-bound
 * function nodes, and the other turns a "!"-separated long number into a backtick-quoted MDX
 * member path.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ParentFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RelativeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SiblingFun;

public class ParseUtils {
    public static String getExpressDimNumber(IExpress iExpress) {
        if(iExpress instanceof AttributeFun){
            return ((AttributeFun) iExpress).getDimNumber();
        }else if(iExpress instanceof ParentFun){
            return ((ParentFun) iExpress).getDimNumber();
        }else if(iExpress instanceof RelativeFun){
            return ((RelativeFun) iExpress).getDimNumber();
        }else if(iExpress instanceof SiblingFun){
            return ((SiblingFun) iExpress).getDimNumber();
        }
        // Any other expression type goes to the unsupported-function report, and the null return
        // is reached only if that call returns normally.
        ParseExceptionCatcher.throwUnsupportedFunction(iExpress.getClass().getSimpleName());
        return null;
    }

    /**
     * 按长编码（以!分隔）生成mdx成员路径
     */
    public static String genLongNumberMdx(String dimShortNumber, String longNumber) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("`").append(dimShortNumber).append("`");
        // Dimension "E" with long number "A!B" gives `E`.`A`.`B`; String.split drops trailing
        // empty parts, so "A!B!" gives the same path.
        String[] split = longNumber.split("!");
        for (String number : split) {
            stringBuilder.append(".").append("`").append(number).append("`");
        }
        return stringBuilder.toString();
    }
}
