/*
 * Carries one rule formula through parsing and execution. The constructors take its number, source
 * text, scope conditions, leaf feature, referenced members and period offsets. The parsed left and
 * right expressions, MDX texts, parameter config, model cache, model id and id are filled in later
 * through setters. getmdxLeftByParse and getmdxRightByParse render MDX from the parsed
 * expressions, while mdxLeft and mdxRight are separate stored strings that are only set and
 * returned.
 */
package kd.epm.eb.olap.impl.execute.dao;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.olap.api.rule.IKDBizRule;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.query.kd.param.IParamConfig;

public class FormulaPojo implements IKDBizRule {

	private String						number;
	private List<FormulaCondition>		scopeInfos;
	private String						mdxLeft;
	private String						mdxRight;
	private LeafFeature					leafFeature;
	
	//业务控制范围
	private Long bizCtrlRangeId;

	public IModelCacheHelper getModelCache() {
		return modelCache;
	}

	public void setModelCache(IModelCacheHelper modelCache) {
		this.modelCache = modelCache;
	}

	/**
	 * Raw formula text as given to the constructor; nothing in this class parses it into left or
	 * right.
	 */
	private String								formulaStr;
	private Map<String, FormulaMemberPojo>		formulaMembs;
	private Map<String, IRuleFunction>			functions;
	/**
	 * Period offsets by string key; may be null internally, but getPeriodoffset never returns
	 * null.
	 */
	private Map<String, Long>					periodoffset;
	/**
	 * Parsed target member expression; getmdxLeftByParse depends on it being set.
	 */
	private MdxMemberExpr						left;
	private IExpress							right;
	private IParamConfig						paramConfig;

	/**
	 * Declared after its accessors above; it is set only through setModelCache, never by a
	 * constructor.
	 */
	private IModelCacheHelper modelCache;
	// 模型id
	private long                         modelId;
	private String id;

	

	/**
	 * Leaves functions, left, right, paramConfig, modelCache and id null and modelId 0; callers
	 * must fill them through setters. bizCtrlRangeId is a boxed Long and may stay null.
	 */
	public FormulaPojo(String number, String formulaStr,
					   List<FormulaCondition> scopeInfos, LeafFeature leafFeature,
					   Map<String, FormulaMemberPojo> members, Map<String, Long> periodoffset,
					   Long bizCtrlRangeId) {
		this.number = number;
		this.formulaStr = formulaStr;
		this.scopeInfos = scopeInfos;
		this.leafFeature = leafFeature;
		this.formulaMembs = members;
		this.periodoffset = periodoffset;
        this.bizCtrlRangeId = bizCtrlRangeId;
	}

	public FormulaPojo(String number, String formulaStr,
					   List<FormulaCondition> scopeInfos, LeafFeature leafFeature,
					   Map<String, FormulaMemberPojo> members, Map<String, Long> periodoffset,
					   Map<String, IRuleFunction> functions, Long bizCtrlRangeId) {
		// Reuses the seven-argument constructor for every shared field, then adds the function
		// map, which is the only difference between the two.
		this(number, formulaStr, scopeInfos, leafFeature, members, periodoffset, bizCtrlRangeId);
		this.functions = functions;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public List<FormulaCondition> getScopeInfos() {
		return scopeInfos;
	}

	public void setScopeInfos(List<FormulaCondition> scopeInfos) {
		this.scopeInfos = scopeInfos;
	}

	@Override
	public String getMdxLeft() {
		return this.mdxLeft;
	}

    public void setMdxLeft(String mdxLeft) {
        this.mdxLeft = mdxLeft;
    }

	@Override
	public String getMdxRight() {
		return this.mdxRight;
	}

	public void setMdxRight(String mdxRight) {
		this.mdxRight = mdxRight;
	}

	@Override
	public LeafFeature getLeafFeature() {
		return leafFeature;
	}

	public void setLeafFeature(LeafFeature leafFeature) {
		this.leafFeature = leafFeature;
	}

	public String getFormulaStr() {
		return formulaStr;
	}

	public void setFormulaStr(String formulaStr) {
		this.formulaStr = formulaStr;
	}

	public IExpress getRight() {
		return right;
	}

	public void setRight(IExpress right) {
		this.right = right;
	}

	public IParamConfig getParamConfig() {
		return paramConfig;
	}

	public void setParamConfig(IParamConfig paramConfig) {
		this.paramConfig = paramConfig;
	}

	public Map<String, Long> getPeriodoffset() {
		// A null map is replaced by the immutable Collections.emptyMap, so callers can iterate
		// without a null check but cannot add entries to the returned map.
		return periodoffset == null ? Collections.emptyMap() : periodoffset;
	}

	public void setPeriodoffset(Map<String, Long> periodoffset) {
		this.periodoffset = periodoffset;
	}

	public String getmdxLeftByParse() {
		// Renders from the parsed expression, not from mdxLeft; it throws NullPointerException if
		// setLeft was never called.
		return this.left.toLeftMdx();
	}

	public String getmdxRightByParse() {
		// Likewise depends on setRight having been called, and ignores the stored mdxRight string.
		return this.right.toMdx();
	}

	public Map<String, IRuleFunction> getFunctions() {
		return functions;
	}

	public void setFunctions(Map<String, IRuleFunction> functions) {
		this.functions = functions;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	@Override
	public List<Dimension> getRefDimension(){
		// Always null for this type, unlike FormulaForUnitTest, so users of IKDBizRule get no
		// referenced dimension list from a FormulaPojo.
		return null;
	}

	public Long getBizCtrlRangeId() {
		return bizCtrlRangeId;
	}

	public void setBizCtrlRangeId(Long bizCtrlRangeId) {
		this.bizCtrlRangeId = bizCtrlRangeId;
	}

	public MdxMemberExpr getLeft() {
		return left;
	}

	public void setLeft(MdxMemberExpr left) {
		this.left = left;
	}

	public long getModelId() {
		return modelId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Map<String, FormulaMemberPojo> getFormulaMembs() {
		return formulaMembs;
	}

	public void setFormulaMembs(Map<String, FormulaMemberPojo> formulaMembs) {
		this.formulaMembs = formulaMembs;
	}

}
