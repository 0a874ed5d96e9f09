/*
 * Recognises IF(...) text, ignoring case, and turns it into an IfExpr. The body is cut at commas
 * outside parentheses into a condition, a left branch and a right branch. Each part is parsed
 * separately with Parse2RPN.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 条件工具类
 *
 */
public class ConditionProxy{
	
	private static final String CONDITION_TAG = "^(?i)IF\\(.*?\\)$";
	
	public static boolean isCondition(String conditionStr) {
		return verify(conditionStr);
	}
	
	public static IfExpr parse(String conditionStr) throws ParseException {
		return getConditionExpr(conditionStr);
	}
	
	public static boolean verify(String conditionStr) {
		if(StringUtils.isEmpty(conditionStr)) {
			return false;
		}
		return conditionStr.trim().matches(CONDITION_TAG);
	}
	
	private static IfExpr getConditionExpr(String formulaStr) throws ParseException {
		if(!verify(formulaStr)) {
			return null;
		}
		formulaStr = formulaStr.trim();
		// Drops the leading "IF(" and the final ")", so "IF(x>0,1,2)" becomes "x>0,1,2".
		formulaStr = formulaStr.substring(3, formulaStr.length() - 1);
		IfExpr conexpr = new IfExpr();
		
		int count = formulaStr.length();
		int bracket = 0;
		int brace = 0;
		StringBuilder conditionStr = new StringBuilder();
		StringBuilder left = new StringBuilder();
		StringBuilder right = new StringBuilder();
		int tag = 0;

		for(int index = 0; index < count; index++) {
			char _char = formulaStr.charAt(index);
			
			if(_char == '(') {
				bracket++;
			}
			
			if(_char == ')') {
				bracket--;
			}
			
			// A ')' with no matching '(' earlier in the body fails at once.
			if(bracket < 0) {
				throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查","ConditionProxy_0","epm-eb-olap",new Object[]{}));
			}
			
			if(bracket == 0 && _char == ',') {
				// An empty segment, as in "IF(a,,c)", sets nothing but still advances tag.
				if(conditionStr.length() > 0) {
					Parse2RPN parse2RPN = new Parse2RPN(conditionStr.toString());
					parse2RPN.parse();
					IExpress expr = parse2RPN.getExpr();
					if(tag == 0) {
						conexpr.setCondition(expr);
					} else if(tag == 1) {
						conexpr.setLeft(expr);
					} else {
						throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查","ConditionProxy_0","epm-eb-olap",new Object[]{}));
					}
				}
				tag++;
				conditionStr.setLength(0);
			} else {
				conditionStr.append(_char);
			}
		}
		
		// Exactly two top-level commas are needed; in "x>0,1,2" the condition is "x>0", the left
		// branch is "1" and the remainder "2" becomes the right branch.
		if(tag != 2){
			throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查","ConditionProxy_0","epm-eb-olap",new Object[]{}));
		}
		if(conditionStr.length() > 0) {
			Parse2RPN parse2RPN = new Parse2RPN(conditionStr.toString());
			parse2RPN.parse();
			IExpress expr = parse2RPN.getExpr();
			conexpr.setRight(expr);
		}

		return conexpr;
	}
	
}
