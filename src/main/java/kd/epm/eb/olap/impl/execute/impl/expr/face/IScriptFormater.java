/*
 * Declares one operation that takes script text and returns a formatted string, or throws
 * ParseException.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.face;

import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public interface IScriptFormater {
    public String formatScript(String scriptText) throws ParseException;
}
