/*
 * Splits a script into statements at semicolons outside any braces, dropping tabs, carriage
 * returns and line feeds and trimming each statement. parse clears the result list and reads one
 * character ahead into look. It then alternates readScript with a step past the ending semicolon
 * until the end marker is reached.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.utils.StringUtils;

/**
 * 解析表达式，将其分解成语句
 *
 */
public final class Parse2Expr {
	private String script = null;
	private int point = 0;
	private int length = 0;
	private char look;
	
	private List<String> exprs = new ArrayList<String>();

	/**
	 * Put into look once every character is consumed; the reading loops stop on it.
	 */
	private final static char STACK_OPERATOR = '\0';
	
	private final static char TAB = '\t';
	private final static char ENTER = '\r';
	private final static char LINE_FEED = '\n';
	private final static char SEMICOLON = ';';
	
	public List<String> getExprs() {
		return exprs;
	}
	
	public void parse(String script) throws ParseException {
		init(script);
		while (look != STACK_OPERATOR) {
			readScript();
			getChar();
		}
	}
	
	private void init(String script) {
		exprs.clear();
		// A null or blank script leaves point and length unchanged; on a new instance both are 0,
		// so look becomes the end marker and no statement is produced.
		if (script != null && script.trim().length() > 0) {
			this.script = script.trim();
			point = 0;
			length = this.script.length();
		}
		getChar();
	}
	
	
	private void getChar() {
		if (point == length) {
			look = STACK_OPERATOR;
			return;
		}
		look = script.charAt(point++);
	}
	
	private void readScript() {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		// A semicolon ends the statement only at brace depth 0, so "a{b;c};d" gives "a{b;c}" and
		// "d".
		while (isSemicolon(look) == false || count != 0) {
            if (look == STACK_OPERATOR) {
            	break;
            }
        	if(isOther(look) == false){
				if(look == '{'){
					count++;
				}
				if(look == '}'){
					count--;
				}
                sb.append(look);
        	}
			getChar();
		}
		String script = sb.toString();
		// Consecutive semicolons give an empty piece, which is skipped.
		if(StringUtils.isNotEmpty(script)){
			exprs.add(script.trim());
		}
	}
	
	private boolean isSemicolon(char c) {
		return SEMICOLON == c;
	}
	
	private boolean isOther(char c) {
		return TAB == c || ENTER == c || LINE_FEED == c;
	}

}
