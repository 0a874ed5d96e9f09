/*
 * Represents one binary operation in a parsed rule formula: an operator with a left and a right
 * sub-expression, both of which must be set before any rendering or checking method is called.
 * Each output form (MDX with or without an environment, editor panels, Shrek text and plain text)
 * walks the tree recursively and adds parentheses around a nested binary child according to
 * OperationType.comparePRI. analyzeRange and checkRuleEnlarge merge the children's results by
 * union or intersection, depending on the operator's isUnion flag. doCheck validates the whole
 * formula top-down through a shared CheckEnvironment. toMemberMdx instead pushes its own
 * isCondition flag and pojo down to each child before that child is rendered.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.dao.FormulaPojo;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.DivOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OperationType;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 代表一个二元运算符表达式
 */
public class BinaryExpr implements IExpress {
	/**
	 * Decides the rendered symbol, the precedence used for parentheses, and whether range results
	 * are unioned or intersected.
	 */
	private AbstractOper operType;
	public BinaryExpr(AbstractOper operType){
		this.operType=operType;
	}
	public BinaryExpr(String oper) {
		this.operType=OperationType.getOperByStr(oper);
	}
	/**
	 * Both children start null, so every method that dereferences them needs setLeft and setRight
	 * to have been called first.
	 */
	private IExpress left =null;
	private IExpress right=null;
	
	public AbstractOper getOperType() {
		return operType;
	}

	public void setOperType(AbstractOper operType) {
		this.operType = operType;
	}

	
	public void setLeft(IExpress left) {
		this.left = left;
	}

	public IExpress getLeft() {
		return left;
	}

	public void setRight(IExpress right) {
		this.right = right;
	}

	public IExpress getRight() {
		return right;
	}
	
	@Override
	public String toMdx(Environment env) {
		StringBuilder mdx=new StringBuilder();
		
		if(left instanceof BinaryExpr){
			BinaryExpr _left=(BinaryExpr)left;
			// Parentheses are added when comparePRI is zero or positive, so an equal-precedence
			// left child is also wrapped, for example (a-b)-c.
			if(OperationType.comparePRI(getOperType().getSID(), _left.getOperType().getSID())>=0)
				mdx.append('(').append(left.toMdx(env)).append(')');
			else
				mdx.append(left.toMdx(env));
		}else{
			// In condition mode a bare member on either side becomes CoalesceEmpty(member,0), so
			// an empty cell compares as zero.
			if(env.isCondition()&&left instanceof MdxMemberExpr) {
				String memberMdx = left.toMdx(env);
				mdx.append("CoalesceEmpty(").append(memberMdx).append(",0").append(')');
			} else {
				mdx.append(left.toMdx(env));
			}
		}
		
		mdx.append(' ').append(getOperType().getOper()).append(' ');
		
		// The right side of an assignment is never parenthesised, whatever operator it holds.
		if(getOperType().getSID()==OperationType.ASSIGNMENT_OP){
			mdx.append(right.toMdx(env));
		}else if(right instanceof BinaryExpr){
			BinaryExpr _right=(BinaryExpr)right;
			if(OperationType.comparePRI(getOperType().getSID(), _right.getOperType().getSID())>=0)
				mdx.append('(').append(right.toMdx(env)).append(')');
			else
				mdx.append(right.toMdx(env));
		}else if(env.isCondition()&&right instanceof MdxMemberExpr) {// 如果左右都是成员, 这段保证返回数字值 
			String memberMdx = right.toMdx(env);
			mdx.append("CoalesceEmpty(").append(memberMdx).append(",0").append(')');
		}else{
			mdx.append(right.toMdx(env));
		}
		return mdx.toString();
	}
	
	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		
		// Panel parentheses differ from toMdx on the left: there they are added only when
		// comparePRI is strictly positive. The right side still uses zero or positive.
		boolean leftAddParenthesis = false, rightAddParenthesis = false; 
		if(left instanceof BinaryExpr){
			BinaryExpr _left=(BinaryExpr)left;
			leftAddParenthesis = OperationType.comparePRI(
					getOperType().getSID(), _left.getOperType().getSID()) > 0;
		}
		if(getOperType().getSID() != OperationType.ASSIGNMENT_OP && right instanceof BinaryExpr){
			BinaryExpr _right=(BinaryExpr)right;
			rightAddParenthesis=OperationType.comparePRI(
					getOperType().getSID(), _right.getOperType().getSID()) >= 0;
		}
		// AND and OR are shown in function form, as OP(left,right), so their children get no
		// precedence parentheses.
		if(getOperType() instanceof AndOper || getOperType() instanceof OrOper) {
			appendStringPanel(env, panels, getOperType().getOper());
			appendStringPanel(env, panels, "(");
			appendPartPanel(env, panels, false, left);
			appendStringPanel(env, panels, ",");
			appendPartPanel(env, panels, false, right);
			appendStringPanel(env, panels, ")");
		} else {
			appendPartPanel(env, panels, leftAddParenthesis, left);
			appendStringPanel(env, panels, getOperType().getOper());
			appendPartPanel(env, panels, rightAddParenthesis, right);
		}
		
		return panels;
	}
	
	/**
	 * Despite its parameter names, this wraps either child; the flag only decides whether "(" and
	 * ")" string panels surround that child's own panels.
	 */
	private void appendPartPanel(PanelEnvironment env, List<ExprPanel> panels, boolean leftAddParenthesis, 
			IExpress left) {
		
		if(leftAddParenthesis) {
			appendStringPanel(env, panels, "(");
		}
		panels.addAll(left.toPanel(env));
		if(leftAddParenthesis) {
			appendStringPanel(env, panels, ")");
		}
	}
	
	private void appendStringPanel(
			PanelEnvironment env, List<ExprPanel> panels, String s) {
		// Each separator or parenthesis gets a fresh key from env, so panel keys stay unique
		// within one rendering.
		ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
		panel.addShowStringAndValue(s, null);
		panels.add(panel);
	}

	@Override
	public String toShrekString(Environment env) {
		StringBuilder mdx=new StringBuilder();
		
		// Division is emitted as div(left , right , null ) and returns at once, so neither child
		// gets precedence parentheses.
		if(this.getOperType() instanceof DivOper){
			mdx.append("div(").append(left.toShrekString(env)).append(" , ")
			   .append(right.toShrekString(env)).append(" , ")
			   .append("null )");
			return mdx.toString();
		}
		
		if(left instanceof BinaryExpr){
			BinaryExpr _left=(BinaryExpr)left;
			if(OperationType.comparePRI(getOperType().getSID(), _left.getOperType().getSID())>=0)
				mdx.append('(').append(left.toShrekString(env)).append(')');
			else
				mdx.append(left.toShrekString(env));
		}else{
			mdx.append(left.toShrekString(env));
		}
		
		mdx.append(' ').append(getOperType().getOperForShrek()).append(' ');
		
		if(getOperType().getSID()==OperationType.ASSIGNMENT_OP){
			mdx.append(right.toShrekString(env));
		}else if(right instanceof BinaryExpr){
			BinaryExpr _right=(BinaryExpr)right;
			if(OperationType.comparePRI(getOperType().getSID(), _right.getOperType().getSID())>=0)
				mdx.append('(').append(right.toShrekString(env)).append(')');
			else
				mdx.append(right.toShrekString(env));
		}else{
			mdx.append(right.toShrekString(env));
		}
		return mdx.toString();
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange,Evaluator evaluator) {
		// Both children analyse the same incoming leftRange independently. Their results are then
		// merged per dimension using evaluator.getDimensionNum().
		Map<String, Set<String>> leftAnalyzeRange = left.analyzeRange(leftRange,evaluator);
		Map<String, Set<String>> rightAnalyzeRange = right.analyzeRange(leftRange,evaluator);	
		boolean union = getOperType().isUnion();
		if(union){
			return RangeMapUtils.union(evaluator.getDimensionNum(), leftAnalyzeRange, rightAnalyzeRange);
		}
		return RangeMapUtils.intersection(evaluator.getDimensionNum(), leftAnalyzeRange, rightAnalyzeRange);
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		int sid = getOperType().getSID();
		// The equality symbol is rejected in every position, before any other check runs.
		if(sid==OperationType.EQUAL_OP) {
			throw new ParseException(
					ResManager.loadResFormat("解析出错,不支持的符号:%1", "RuleManagePlugin2_42", "epm-eb-formplugin", getOperType().getOper()));
		}
		
		// The first binary node checked must be the top-level assignment, with a member expression
		// as its target.
		if(env.isFirst()){
			if(sid!=OperationType.ASSIGNMENT_OP){
				throw new ParseException(ResManager.loadKDString("非赋值表达式，请重新设置", "RuleManagePlugin2_102", "epm-eb-formplugin"));
			}
			if(!(getLeft() instanceof MdxMemberExpr)){
				throw new KDBizException(ResManager.loadKDString("您所输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin"));
			}
			getLeft().doCheck(env);
			// The first flag is cleared only after the target is checked, so the target alone is
			// validated as the first expression and the right side is checked as ordinary
			// operands.
			env.setFirst(false);
			getRight().doCheck(env);
		}else{
			// The returnBoolean flag is set by the parent. Inside an IF condition the operator
			// must belong to logicCompare; elsewhere it must belong to jiajianchengchu.
			if(env.isReturnBoolean()){ //需要做逻辑比较
				if(!OperationType.logicCompare.contains(sid)){
					throw new ParseException(
							ResManager.loadResFormat("解析出错,IF表达式的条件表达式不是逻辑比较符:%1", "RuleManagePlugin2_43", "epm-eb-formplugin", getOperType().getOper()));
				}
			}else{
				if(!OperationType.jiajianchengchu.contains(sid)){
					throw new ParseException(ResManager.loadKDString("您所输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin"));
				}
			}
			

			if(sid==OperationType.LOGIC_AND_OP || sid==OperationType.LOGIC_OR_OP){ 
				//逻辑与/或：两侧都须为逻辑表达式
				env.setReturnBoolean(true);
				this.checkAndOrExpr(this.getLeft(), env);
				// The flag is set to true again because checking the left side can reset it to
				// false. It is cleared afterwards so that sibling expressions checked later with
				// this environment are not treated as logical.
				env.setReturnBoolean(true);
				this.checkAndOrExpr(this.getRight(), env);
				env.setReturnBoolean(false);
			}else{
				// Operands of a comparison or arithmetic operator are checked as value
				// expressions, not as logical ones.
				env.setReturnBoolean(false);
				getLeft().doCheck(env);
				getRight().doCheck(env);
			}
		}
	}
	
	/**
	 * Operands of AND and OR may only be another binary expression or an OtherFun; anything else,
	 * such as a bare member, fails parsing.
	 */
	private void checkAndOrExpr(IExpress express, CheckEnvironment env){
		if(express instanceof BinaryExpr){
			express.doCheck(env);
		}else{
			if(!(express instanceof OtherFun)){
				throw new ParseException(
						ResManager.loadResFormat("解析出错,逻辑表达式:%1内部含有非二元表达式",  "RuleManagePlugin2_104", "epm-eb-formplugin", getOperType().getOper()));
			}
			express.doCheck(env);
		}
	}
	
	/**
	 * Read only by toMemberMdx and setPojo; the environment-based toMdx uses env.isCondition
	 * instead.
	 */
	private boolean isCondition = false; // 是否条件
	
	public void setCondition(boolean isCondition) {
		this.isCondition=isCondition;
	}
	
	public boolean isCondition() {
		return isCondition;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if(left instanceof BinaryExpr){
			BinaryExpr _left=(BinaryExpr)left;
			// Plain-text output wraps the left child only on a strictly positive comparePRI and
			// adds no spaces around the operator, so it can differ from the MDX output.
			if(OperationType.comparePRI(getOperType().getSID(), _left.getOperType().getSID())>0)
				builder.append('(').append(left.toString()).append(')');
			else
				builder.append(left.toString());
		}else{
			builder.append(left.toString());
		}
		builder.append(this.getOperType().getOper());
		if(getOperType().getSID()==OperationType.ASSIGNMENT_OP){
			builder.append(right.toString());
		}else if(right instanceof BinaryExpr){
			BinaryExpr _right=(BinaryExpr)right;
			if(OperationType.comparePRI(getOperType().getSID(), _right.getOperType().getSID())>=0)
				builder.append('(').append(right.toString()).append(')');
			else
				builder.append(right.toString());
		}else{
			builder.append(right.toString());
		}
		return builder.toString();
	}

	/**
	 * Neither field is read by the environment-based methods. pojo is handed down to children
	 * during toMemberMdx.
	 */
	private IModelCacheHelper modelCache=null;
	private FormulaPojo pojo=null;
	public IModelCacheHelper getModelCache() {
		return modelCache;
	}

	public void setModelCache(IModelCacheHelper modelCache) {
		this.modelCache = modelCache;
	}
	
	public FormulaPojo getPojo() {
		return pojo;
	}

	public void setPojo(FormulaPojo pojo) {
		this.pojo = pojo;
	}

	@Override
	public String toMdx() {
		return this.toMemberMdx();
	}
	
	private String toMemberMdx() {
		StringBuilder mdx=new StringBuilder();
		// The condition flag and pojo are pushed onto the left child before it renders, and onto
		// the right child before it renders, so the whole subtree inherits them top-down.
		this.setPojo(this.left);
		if(left instanceof BinaryExpr){
			BinaryExpr _left=(BinaryExpr)left;
			if(OperationType.comparePRI(getOperType().getSID(), _left.getOperType().getSID())>=0)
				mdx.append('(').append(left.toMdx()).append(')');
			else
				mdx.append(left.toMdx());
		}else{
			if(isCondition&&left instanceof MdxMemberExpr) {
				String memberMdx = left.toMdx();
				mdx.append("CoalesceEmpty(").append(memberMdx).append(",0").append(')');
			} else {
				mdx.append(left.toMdx());
			}
		}
		mdx.append(' ').append(getOperType().getOper()).append(' ');
		
		this.setPojo(this.right);
		if(getOperType().getSID()==OperationType.ASSIGNMENT_OP){
			mdx.append(right.toMdx());
		}else if(right instanceof BinaryExpr){
			BinaryExpr _right=(BinaryExpr)right;
			if(OperationType.comparePRI(getOperType().getSID(), _right.getOperType().getSID())>=0)
				mdx.append('(').append(right.toMdx()).append(')');
			else
				mdx.append(right.toMdx());
		}else if(isCondition&&right instanceof MdxMemberExpr) {// 如果左右都是成员, 这段保证返回数字值 
			String memberMdx = right.toMdx();
			mdx.append("CoalesceEmpty(").append(memberMdx).append(",0").append(')');
		}else{
			mdx.append(right.toMdx());
		}
		return mdx.toString();
	}

	/**
	 * For a binary child, isCondition can only be switched on here, never off. Other expression
	 * types receive only the pojo.
	 */
	private void setPojo(IExpress exp) {
		if(exp instanceof BinaryExpr) {
			BinaryExpr _exp = (BinaryExpr)exp;
			if(isCondition) {
				_exp.isCondition = true;
			}
			_exp.pojo = pojo;
		} else if (exp instanceof MdxMemberExpr) {
			MdxMemberExpr member = (MdxMemberExpr)exp;
			member.setPojo(pojo);
		} else if (exp instanceof IfExpr) {
			IfExpr member = (IfExpr)exp;
			member.setPojo(pojo);
		} else if (exp instanceof OtherFun) {
			OtherFun member = (OtherFun)exp;
			member.setPojo(pojo);
		}
	}
	
	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		// A null result from one side means that side adds no dimensions, so the other side's set
		// is returned unchanged.
		Set<String> leftDim = left.checkRuleEnlarge(evaluator);
		Set<String> rightDim = right.checkRuleEnlarge(evaluator);
		
		if(leftDim==null){
			return rightDim;
		}
		if(rightDim==null){
			return leftDim;
		}
		boolean union = getOperType().isUnion();
		if(union){
			// The union and the intersection both modify the left child's returned set in place
			// and return it. For example, left {A,B} and right {B,C} give {A,B,C} for a union
			// operator and {B} otherwise.
			leftDim.addAll(rightDim);
			return leftDim;
		}
		
		leftDim.retainAll(rightDim);
		return leftDim;
	}
}
