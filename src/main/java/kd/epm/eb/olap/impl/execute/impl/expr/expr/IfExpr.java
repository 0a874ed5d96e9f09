/*
 * Models a conditional expression: a condition plus optional true and false branches, each an
 * IExpress. It renders the expression as MDX IIF text (with or without an Environment), as display
 * panels, as a ternary string, and as bracketed rule text. Range analysis and rule-enlarge checks
 * look only at the branches and merge what they return. doCheck validates the condition in boolean
 * mode before it checks the branches. The no-argument toMdx pushes the FormulaPojo held here into
 * the condition and into each branch just before that part is rendered.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.dao.FormulaPojo;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.beanutils.BeanUtils;

public class IfExpr implements IExpress {
    /**
     * Every renderer except toString uses this field without a null check; toString returns an
     * empty string when it is null, and doCheck rejects null with a ParseException because null is
     * neither BinaryExpr nor OtherFun.
     */
    private IExpress condition = null;
    /**
     * Branch used when the condition holds, placed second in IIF and after the ? in the ternary
     * form; null is written as a null placeholder.
     */
    private IExpress left = null;
    /**
     * Branch used otherwise, placed third in IIF and after the : in the ternary form; null is
     * written the same way.
     */
    private IExpress right = null;


    public IExpress getCondition() {
        return condition;
    }

    public void setCondition(IExpress condition) {
        this.condition = condition;
    }

    public IExpress getLeft() {
        return left;
    }

    public void setLeft(IExpress left) {
        this.left = left;
    }

    public IExpress getRight() {
        return right;
    }

    public void setRight(IExpress right) {
        this.right = right;
    }

    @Override
    public String toMdx(Environment env) {
        // The copy takes the bean properties of env, and then only the condition flag is flipped,
        // so environment matches env except for its condition state.
        StringBuilder mdx = new StringBuilder();
        mdx.append("IIF(");
        Environment environment = new Environment();

        try {
            BeanUtils.copyProperties(environment,env);
        } catch (Exception e) {
        }

        environment.setCondition(!env.isCondition());
        //若是本身是条件则不取反 否则 取反
        Environment trueEnv,falseEnv;
        // Whichever way env is set, trueEnv ends up with the condition flag true and falseEnv with
        // it false. If env.isCondition() is false, the copy gets true and becomes trueEnv while
        // env is falseEnv. If it is true, env is trueEnv and the copy, now false, is falseEnv.
        if(env.isCondition()){
            trueEnv = env;
            falseEnv = environment;
        } else {
            trueEnv = environment;
            falseEnv = env;
        }

        // The condition is rendered in condition mode, while both branches below are rendered in
        // non-condition mode.
        mdx.append(condition.toMdx(trueEnv));
        mdx.append(',');
        //if 语句的after和before 确定选中的是 True 还是 False语句
        if (left != null) {
            mdx.append(left.toMdx(falseEnv));
        } else {
            mdx.append(" null ");
        }
        mdx.append(',');

        if (right != null) {
            mdx.append(right.toMdx(falseEnv));
        } else {
            mdx.append(" null ");
        }
        mdx.append(')');

        return mdx.toString();
    }


    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Panels are appended in reading order, IF( condition , true branch , false branch ), and
        // each piece of punctuation is its own String panel with a fresh key from env.createKey().
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel = new ExprPanel(env.createKey(),ExprPanelType.String,false);
        panel.addShowStringAndValue("IF(",null);
        panels.add(panel);

        panels.addAll(condition.toPanel(env));


        panel = new ExprPanel(env.createKey(),ExprPanelType.String,false);
        panel.addShowStringAndValue(",",null);
        panels.add(panel);

        //if 语句的after和before 确定选中的是 True 还是 False语句
        if (left == null) {
            // A missing branch is shown as a literal NULL panel, so the commas around it keep
            // their places.
            panel = new ExprPanel(env.createKey(),ExprPanelType.String,false);
            panel.addShowStringAndValue("NULL",null);
            panels.add(panel);
        } else {
            panels.addAll(left.toPanel(env));
        }

        panel = new ExprPanel(env.createKey(),ExprPanelType.String,false);
        panel.addShowStringAndValue(",",null);
        panels.add(panel);

        if (right == null) {
            panel = new ExprPanel(env.createKey(),ExprPanelType.String,false);
            panel.addShowStringAndValue("NULL",null);
            panels.add(panel);
        } else {
            panels.addAll(right.toPanel(env));
        }

        panel = new ExprPanel(env.createKey(),ExprPanelType.String,false);
        panel.addShowStringAndValue(")",null);
        panels.add(panel);

        return panels;
    }


    @Override
    public String toShrekString(Environment env) {
        // Produces (condition ? left : right); a missing true branch prints null, and a missing
        // false branch prints null padded with spaces.
        StringBuilder mdx = new StringBuilder();
        mdx.append("(");
        mdx.append(condition.toShrekString(env));
        mdx.append(" ? ");
        //if 语句的after和before 确定选中的是 True 还是 False语句
        if (left != null) {
            mdx.append(left.toShrekString(env));
        } else {
            mdx.append("null");
        }
        mdx.append(" : ");

        if (right != null) {
            mdx.append(right.toShrekString(env));
        } else {
            mdx.append(" null ");
        }
        mdx.append(')');

        return mdx.toString();
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // The condition adds nothing to the range; only the branches do. With one branch present
        // its range is returned unchanged, and with none the result is null.
        if (left == null) {
            if (right == null){
                return null;
            }
            else{
                return right.analyzeRange(leftRange, evaluator);
            }
        }
        if (right == null) {
            return left.analyzeRange(leftRange, evaluator);
        }

        Map<String, Set<String>> leftMap = left.analyzeRange(leftRange, evaluator);
        Map<String, Set<String>> rightMap = right.analyzeRange(leftRange, evaluator);
        
        // When both branches are present, their range maps are merged by RangeMapUtils.union using
        // the evaluator's dimension count.
        return RangeMapUtils.union(evaluator.getDimensionNum(), leftMap, rightMap);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // When both branches exist, the false branch's dimensions are added into the set returned
        // by the true branch, and that set, modified in place, is returned. A null from either
        // side returns the other side's set alone.
        if (left != null && right != null) {
            Set<String> leftDim = left.checkRuleEnlarge(evaluator);
            Set<String> rightDim = right.checkRuleEnlarge(evaluator);

            if (leftDim == null) {
                return rightDim;
            }

            if (rightDim == null) {
                return leftDim;
            }

            leftDim.addAll(rightDim);

            return leftDim;
        }

        // With exactly one branch present, that branch alone decides the result.
        if (left == null && right == null) { return null;}

        IExpress checkExpr = left == null ? right : left;

        return checkExpr.checkRuleEnlarge(evaluator);
    }

    public IfExpr() {
    }

    @Override
    public void doCheck(CheckEnvironment env) {

        // Boolean return mode is on only while the condition is checked, and it is switched off
        // before the branches are checked.
        env.setReturnBoolean(true);
        // Only BinaryExpr and OtherFun conditions are accepted; any other type raises a
        // ParseException before either branch is checked.
        if(getCondition() instanceof BinaryExpr) {
            getCondition().doCheck(env);
        }else if(getCondition() instanceof OtherFun){
            getCondition().doCheck(env);
        } else {
            throw new ParseException(ResManager.loadKDString("解析出错,IF表达式的条件不是二元表达式", "RuleManagePlugin2_45", "epm-eb-formplugin", new Object[0]));
        }


        env.setReturnBoolean(false);
        if(getLeft() != null) {
            getLeft().doCheck(env);
        }
        if(getRight() != null) {
            getRight().doCheck(env);
        }

    }

    /**
     * Hands this expression's pojo to a child of one of four kinds, and only a BinaryExpr also
     * receives isCondition; children of other kinds are left untouched. A nested IfExpr gets the
     * field set directly and passes it on to its own children when its toMdx() runs.
     */
    public void setPojo(IExpress expr,boolean isCondition) {
        if (expr instanceof BinaryExpr){
            BinaryExpr binaryExpr = (BinaryExpr) expr;
            binaryExpr.setPojo(this.pojo);
            binaryExpr.setCondition(isCondition);
        } else if(expr instanceof MdxMemberExpr){
            MdxMemberExpr memberExpr = (MdxMemberExpr) expr;
            memberExpr.setPojo(this.pojo);
        } else if(expr instanceof IfExpr){
            IfExpr ifExpr = (IfExpr) expr;
            ifExpr.pojo = this.pojo;
        } else if(expr instanceof OtherFun){
            OtherFun otherFun = (OtherFun) expr;
            otherFun.setPojo(this.pojo);
        }
    }

    private IModelCacheHelper modelCache;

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
    /**
     * Formula context passed to children by setPojo(IExpress, boolean); it stays null unless set
     * by setPojo(FormulaPojo) or by an enclosing IfExpr.
     */
    private FormulaPojo pojo = null;

    /**
     * IF [%V-A2000=50] {#1 ...; #2 ...; ...; } ELSE {#3 ...; #4 ...}
     */
    @Override
    public String toString() {
        // Without a condition nothing is printed, even when branches exist.
        if(condition == null){
            return "";
        }

        StringBuilder str = new StringBuilder();

        // The true-branch braces are always written, empty when left is null, while the ELSE block
        // appears only when right is present. For example, condition x>1 with only left y prints
        // IF [x>1] {, then y;, then } on three lines.
        str.append("IF [").append(condition.toString()).append("] {\r\n");

        if(left != null) {
            str.append(left.toString()).append("; \r\n");
        }
        str.append('}');


        if(right != null) {
            str.append(" ELSE {\r\n");
            str.append(right.toString()).append("; \r\n");
            str.append('}');
        }

        return str.toString();
    }
    @Override
    public String toMdx() {
        StringBuilder mdx = new StringBuilder();
        mdx.append("IIF(");

        //传递pojo给条件及分支
        setPojo(condition,true);

        // Each child receives the pojo immediately before it renders: the condition is marked as a
        // condition, and the branches are not.
        mdx.append(condition.toMdx());
        mdx.append(',');

        if (left != null) {
            setPojo(left,false);
            mdx.append(left.toMdx());
        } else {
            mdx.append(" null ");
        }
        mdx.append(',');

        if (right != null) {
            setPojo(right,false);
            mdx.append(right.toMdx());
        } else {
            mdx.append(" null ");
        }
        mdx.append(')');

        return mdx.toString();
    }
}
