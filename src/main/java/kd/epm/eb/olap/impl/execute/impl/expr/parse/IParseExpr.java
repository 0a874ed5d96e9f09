/*
 * Contract for a parser that parses its input, exposes its token list and returns the built
 * expression, failing with ParseException.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import java.util.List;

import kd.epm.eb.olap.impl.execute.face.IExpress;

public interface IParseExpr {

	public void parse() throws ParseException;
	
	public List getTokens();
	
	public IExpress getExpr() throws ParseException;
}
