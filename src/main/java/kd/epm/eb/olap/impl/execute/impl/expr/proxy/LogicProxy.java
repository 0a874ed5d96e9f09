/*
 * Recognises AND(...) and OR(...) text, ignoring case, and builds a BinaryExpr with the matching
 * operator. The body must hold two operands separated by one comma outside parentheses. Each
 * operand is parsed with Parse2RPN into the left and right sides.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 逻辑表达式工具类
 *
 */
public class LogicProxy{
	
	private static final String LOGIC_AND_TAG = "^(?i)AND\\(.*?\\)$";
	private static final String LOGIC_OR_TAG = "^(?i)OR\\(.*?\\)$";
	
	public static boolean isLogic(String formulaStr) {
		return verify(formulaStr);
	}
	
	public static BinaryExpr parse(String formulaStr) throws ParseException {
		return getBinaryExpr(formulaStr);
	}
	
	public static boolean verify(String formulaStr) {
		if(StringUtils.isEmpty(formulaStr)) {
			return false;
		}
		return formulaStr.trim().matches(LOGIC_AND_TAG) 
				|| formulaStr.trim().matches(LOGIC_OR_TAG);
	}
	
	private static BinaryExpr getBinaryExpr(String formulaStr) throws ParseException {
		BinaryExpr binaryExpr = null;
		formulaStr = formulaStr.trim();
		
		if(formulaStr.trim().matches(LOGIC_AND_TAG)){
			binaryExpr = new BinaryExpr(new AndOper());
			// Cuts off "AND(", which is four characters, and the final ")"; OR below cuts three,
			// so "or(a>1,b<2)" becomes "a>1,b<2".
			formulaStr = formulaStr.substring(4, formulaStr.length() - 1);
		} else if(formulaStr.trim().matches(LOGIC_OR_TAG)){
			binaryExpr = new BinaryExpr(new OrOper());
			formulaStr = formulaStr.substring(3, formulaStr.length() - 1);
		} else {
			// Text in neither form gives null.
			return null;
		}
		
		int count = formulaStr.length();
		int bracket = 0;
		int brace = 0;
		StringBuilder conditionStr = new StringBuilder();
		
		int tag = 0;

		for(int index = 0; index < count; index++) {
			char _char = formulaStr.charAt(index);
	
			if(_char == '(') {
				bracket++;
			}
			
			if(_char == ')') {
				bracket--;
			}
			
			// A ')' that closes more than was opened fails at once.
			if(bracket < 0) {
				throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查","LogicProxy_0","epm-eb-olap",new Object[]{}));
			}
			
			if(bracket == 0 && _char == ',') {
				// An empty left operand, as in "AND(,b)", leaves the left side unset but still
				// counts the comma.
				if(conditionStr.length() > 0) {
					Parse2RPN parse2RPN = new Parse2RPN(conditionStr.toString());
					parse2RPN.parse();
					IExpress expr = parse2RPN.getExpr();
					if(tag == 0) {
						binaryExpr.setLeft(expr);
					}else {
						throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查","LogicProxy_0","epm-eb-olap",new Object[]{}));
					}
				}
				tag++;
				conditionStr.setLength(0);
			} else {
				conditionStr.append(_char);
			}
		}
		
		// Without any top-level comma, as in "AND(a)", parsing fails here.
		if(tag != 1){
			throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查","LogicProxy_0","epm-eb-olap",new Object[]{}));
		}
		
		// The text after the comma becomes the right side; if it is empty, the right side stays
		// unset.
		if(conditionStr.length() > 0) {
			Parse2RPN parse2RPN = new Parse2RPN(conditionStr.toString());
			parse2RPN.parse();
			IExpress expr = parse2RPN.getExpr();
			binaryExpr.setRight(expr);
		}

		return binaryExpr;
	}
}
