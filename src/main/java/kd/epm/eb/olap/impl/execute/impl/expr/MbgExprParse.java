/*
 * Builds an expression tree from tokens given in postfix order. Operand tokens are pushed on a
 * stack, and each operator token pops operands to form a binary node. A sign with nothing under it
 * becomes a signed number or a zero-minus node. The element left on top of the stack at the end is
 * the result.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import java.util.List;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class MbgExprParse {

	private final List tokens;

	public MbgExprParse(List tokens) {
		this.tokens = tokens;
	}

	/**
	 * 开始解析
	 *
	 * @return expr
	 */
	public IExpress parse() throws ParseException {
		if (tokens == null || tokens.isEmpty())
			return null;
		Stack stack = new Stack();
		int in = tokens.size();
		for (int i = 0; i < in; i++) {
			Object obj = tokens.get(i);
			if (obj instanceof AbstractOper) {
				// 解析操作符
				buildBinaryOp(stack, (AbstractOper) obj);
			} else if (obj instanceof IExpress) {
				// 解析表达式
				IExpress memExpr = (IExpress) obj;
				stack.push(memExpr);
			}
		}
		// Only the top element is returned; with tokens [1, 2, +] it is BinaryExpr(1 + 2).
		return (IExpress) stack.pop();
	}

	private void buildBinaryOp(Stack stack, AbstractOper operType) {
		// The right operand is popped first because postfix order pushes the left operand before
		// it.
		IExpress rightIexp = (IExpress) stack.pop();
		// A lone number under + or - is folded into a signed literal; tokens [5, -] give
		// NumberExpr "-5".
		if ((operType.getOper().equals("+") || operType.getOper().equals("-")) && stack.isEmpty()
				&& rightIexp instanceof NumberExpr) {
			rightIexp = new NumberExpr(operType.getOper() + rightIexp.toString());
			stack.push(rightIexp);
		} else {
			BinaryExpr be = new BinaryExpr(operType);
			be.setRight(rightIexp);
			if (stack.isEmpty()) {
				// A minus with a single non-number operand becomes 0 minus that operand; any other
				// operator with one operand raises ParseException.
				if (operType.getOper().equals("-"))
					be.setLeft(new NumberExpr("0"));
				else
					throw new ParseException(ResManager.loadKDString("您所输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin", new Object[0]));
			} else {
				be.setLeft((IExpress) stack.pop());
			}
			stack.push(be);
		}

	}

}
