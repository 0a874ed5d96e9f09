/*
 * Business exception thrown when a rule expression cannot be parsed, built from a message only.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import kd.bos.exception.KDBizException;

/**
 * 表达式解析异常
 *
 */
public class ParseException extends KDBizException {

	private static final long serialVersionUID = 1581837328316853867L;
	
	public ParseException(String message) {
		super(message);
	}
}
