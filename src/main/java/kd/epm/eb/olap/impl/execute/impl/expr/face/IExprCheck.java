/*
 * Declares two validation entry points, one taking a name and one taking an IExpress; each reports
 * a problem by throwing ParseException.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.face;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public interface IExprCheck {
    public void check(String name) throws ParseException;

    public void check(IExpress express) throws ParseException;
}
