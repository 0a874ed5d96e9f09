/*
 * Models one function call in a rule expression tree. It is either the built-in Round with two
 * argument expressions, or a member function named by functionKey, whose definition is looked up
 * in a function map supplied by the environment. The parser fills the name, key, params and
 * membFunction flag through the setters. The node then renders itself as MDX, as toShrekString
 * text, as display panels, or back as rule text, recursing into its params. A Count member
 * function is evaluated on the spot into a literal number. doCheck validates the call before
 * evaluation, and the range methods look only at Round's first argument.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.dao.FormulaPojo;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 函数表达式
 * 格式：@Round(表达式,小数位) 或 成员函数 MBR:[F`名称`序号](参数,...)
 */
public class OtherFun implements IExpress {

    /**
     * Compared case-sensitively with functionName, and only when the node is not a member
     * function.
     */
    private static final String ROUND = "Round";

    /**
     * 函数名称
     */
    private String functionName;

    /**
     * 函数key，Round函数的key即为名称，成员函数为 F`名称`序号
     */
    private String functionKey;

    /**
     * 参数表达式
     */
    private List<IExpress> params = new ArrayList<>();

    /**
     * 是否成员函数
     */
    private boolean membFunction = false;

    /**
     * Formula context that toMdx() passes down to child expressions before they render.
     */
    private FormulaPojo pojo = null;

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }

    public List<IExpress> getParams() {
        return params;
    }

    public void setParams(List<IExpress> params) {
        this.params = params;
    }

    public void setMembFunction(boolean membFunction) {
        this.membFunction = membFunction;
    }

    public void setPojo(FormulaPojo pojo) {
        this.pojo = pojo;
    }

    private boolean isRound() {
        // A member function that happens to be named Round is not treated as Round.
        return !membFunction && ROUND.equals(functionName);
    }

    private boolean isCount() {
        // Checks only the name, so every caller also tests membFunction.
        return RuleFunctionEnum.Count.getName().equals(functionName);
    }

    @Override
    public String toMdx(Environment env) {
        // A Count member function is replaced by its computed count, for example "3", instead of
        // being emitted as a call.
        if (membFunction && isCount()) {
            return String.valueOf(countMembers(env.getModelCache(), env.getBizModelId(), env.getFunctionMap()));
        }
        // Any other call is written as name(arg1,arg2,...), with each param rendered under the
        // same env. The trailing comma is removed only when a param was written, so a call with no
        // params gives "name()".
        StringBuilder mdx = new StringBuilder();
        mdx.append(functionName).append('(');
        for (IExpress param : params) {
            mdx.append(param.toMdx(env)).append(',');
        }
        if (!params.isEmpty()) {
            mdx.setLength(mdx.length() - 1);
        }
        return mdx.append(')').toString();
    }

    @Override
    public String toMdx() {
        StringBuilder mdx = new StringBuilder();
        mdx.append(functionName).append('(');
        for (IExpress param : params) {
            // Each supported child type receives this node's pojo before it renders, so nested
            // expressions share one formula context; other types render without it.
            if (param instanceof MdxMemberExpr) {
                ((MdxMemberExpr) param).setPojo(pojo);
            } else if (param instanceof BinaryExpr) {
                ((BinaryExpr) param).setPojo(pojo);
            } else if (param instanceof IfExpr) {
                ((IfExpr) param).setPojo(pojo);
            } else if (param instanceof OtherFun) {
                ((OtherFun) param).setPojo(pojo);
            }
            mdx.append(param.toMdx()).append(',');
        }
        if (!params.isEmpty()) {
            mdx.setLength(mdx.length() - 1);
        }
        return mdx.append(')').toString();
    }

    @Override
    public String toShrekString(Environment env) {
        if (isRound()) {
            // Emits lower-case round(a , b) and reads two params, which is the count doCheck
            // enforces.
            return "round(" + params.get(0).toShrekString(env) + " , " + params.get(1).toShrekString(env) + ")";
        }
        if (membFunction && isCount()) {
            return String.valueOf(countMembers(env.getModelCache(), env.getBizModelId(), env.getFunctionMap()));
        }
        // Any function that is neither Round nor a Count member function has no form here and
        // fails.
        throw new KDBizException("unsupported toShrek");
    }

    /**
     * Count函数：统计 维度!!成员_范围!... 中各成员范围内的成员数
     */
    private int countMembers(IModelCacheHelper modelCache, Long bizModelId, Map<String, RuleFunction> functionMap) {
        // The Count definition is found by functionKey. A missing map or a missing entry raises a
        // business error that names the key.
        RuleFunction ruleFunction = functionMap != null ? functionMap.get(functionKey) : null;
        if (ruleFunction == null) {
            throw new KDBizException(ResManager.loadResFormat("规则解析错误，无法找到函数[%1]。", "OtherFun_0",
                    "epm-eb-olap", functionKey));
        }
        String dimNum = (String) ruleFunction.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        String membRange = (String) ruleFunction.getValue(FunctionItemEnum.DIMEMBERRANGE.getKey());
        // The view registered for this dimension in the business model; it is used to resolve the
        // member ranges.
        Long viewId = modelCache.getViewsByDataSet(bizModelId).get(dimNum);
        // The range setting is stored as a Base64-serialized list of MemberCondition.
        List<MemberCondition> conditions = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(membRange);
        int count = 0;
        // Sums the member count of each condition, parsing the range string as an int range code.
        // Two conditions that resolve to 4 and 2 members give 6; a member reached by both
        // conditions is counted twice.
        for (MemberCondition condition : conditions) {
            count += modelCache.getMember(dimNum, viewId, condition.getNumber(),
                    Integer.parseInt(condition.getRange())).size();
        }
        return count;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // A member function reuses functionKey as its panel key, so its panels map back to its
        // definition; any other function gets a fresh key from env.
        String key = membFunction ? functionKey : env.createKey();
        int seq = 0;
        // Panels are named key plus seq. For key "k" and two params, "@Round(" is k0, the comma
        // between params is k1 and ")" is k2. Each param inserts its own panels, which are not
        // numbered here.
        ExprPanel panel = new ExprPanel(key + seq, ExprPanelType.Function, false);
        panel.addShowStringAndValue("@" + functionName + "(", null);
        panel.addBackStageKeyAndSeq(key, seq++);
        panels.add(panel);
        for (int i = 0, in = params.size(); i < in; i++) {
            if (i > 0) {
                panel = new ExprPanel(key + seq, ExprPanelType.Function, false);
                panel.addShowStringAndValue(",", null);
                panel.addBackStageKeyAndSeq(key, seq++);
                panels.add(panel);
            }
            panels.addAll(params.get(i).toPanel(env));
        }
        panel = new ExprPanel(key + seq, ExprPanelType.Function, false);
        panel.addShowStringAndValue(")", null);
        // The closing panel takes the current seq without incrementing it, because nothing follows
        // it.
        panel.addBackStageKeyAndSeq(key, seq);
        panels.add(panel);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        if (isRound()) {
            if (params.size() != 2) {
                throw new ParseException(ResManager.loadKDString("Round函数参数个数不对。", "OtherFun_1", "epm-eb-olap"));
            }
            // Round's arguments must be numeric, so the boolean-return flag is cleared while they
            // are checked and then restored to the caller's value.
            boolean returnBoolean = env.isReturnBoolean();
            env.setReturnBoolean(false);
            params.get(0).doCheck(env);
            params.get(1).doCheck(env);
            env.setReturnBoolean(returnBoolean);
        } else if (membFunction) {
            // A member function only needs its definition to be present; its params are not
            // checked here.
            if (env.getFunctionMap() == null || env.getFunctionMap().get(functionKey) == null) {
                throw new ParseException(ResManager.loadResFormat("规则解析错误，无法找到函数[%1]。", "OtherFun_0",
                        "epm-eb-olap", functionKey));
            }
        } else {
            // Any function that is neither Round nor a member function is rejected.
            throw new ParseException(ResManager.loadResFormat("解析出错,不支持的函数:%1", "OtherFun_2", "epm-eb-olap",
                    functionName));
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        if (isRound()) {
            // Ranges come only from Round's first argument; the decimal-places argument
            // contributes nothing. Every other function returns an ignore range.
            return params.get(0).analyzeRange(leftRange, evaluator);
        }
        return createIgnoreRange();
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        if (isRound()) {
            return params.get(0).checkRuleEnlarge(evaluator);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        // Rebuilds the rule text as "MBR:[key](...)" for a member function and as "@name(...)"
        // otherwise, for example "@Round(x,2)".
        if (membFunction) {
            str.append("MBR:[").append(functionKey).append(']');
        } else {
            str.append('@').append(functionName);
        }
        str.append('(');
        for (IExpress param : params) {
            str.append(param.toString()).append(',');
        }
        if (!params.isEmpty()) {
            str.setLength(str.length() - 1);
        }
        return str.append(')').toString();
    }
}
