/*
 * Builds @SumRange(member, set): a sum over a set on one dimension crossed with a member
 * expression. toMdx renders the member with the environment's sum-member flag on, wraps the set in
 * Distinct and emits Sum({set*member}). toPanel places fixed text panels around the member's and
 * the set's panels. analyzeRange narrows the member's analysis to the other dimensions and then
 * adds the set's dimension back from the incoming range. doCheck flags the environment as inside a
 * sum, so nested set functions such as SiblingFun accept it, then records which member expression
 * the set function refers to.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 格式：@SumRange(成员表达式,集合表达式)
 */
public class SumFun extends AbstractFun {

    private MdxMemberExpr memberExpr;

    private SetFun setFun;

    public MdxMemberExpr getMemberExpr() {
        return memberExpr;
    }

    public void setMemberExpr(MdxMemberExpr memberExpr) {
        this.memberExpr = memberExpr;
    }

    public SetFun getSetExpr() {
        return setFun;
    }

    public void setSetExpr(SetFun setFun) {
        this.setFun = setFun;
    }

    @Override
    public String toMdx(Environment env) {
        // The flag is on only while the member renders and is reset before the set renders, so the
        // set's MDX is produced with it off.
        env.setSumFunMember(true);
        String memberMdx = this.memberExpr.toMdx(env);
        env.setSumFunMember(false);

        String setMdx = this.setFun.toMdx(env);
        // A single member renders as a bare reference, so it is braced to form a set; x becomes
        // {x}, then Distinct({x}).
        if (setFun instanceof SingleMemberExpr) {
            setMdx = "{" + setMdx + "}";
        }

        setMdx = "Distinct(" + setMdx + ")";
        return "Sum({" + setMdx + '*' + memberMdx + "})";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();

        // 0
        int seq = 0;
        // The function's own text panels use seq 0, 1 and 2 for "@SumRange(", "," and ")"; the
        // child panels between them keep their own keys.
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@SumRange(", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        // 1
        List<ExprPanel> panelMdx = memberExpr.toPanel(env);
        panels.addAll(panelMdx);

        // 2
        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(",", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel2);

        // 3
        List<ExprPanel> panelSet = setFun.toPanel(env);
        panels.addAll(panelSet);

        // 4
        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel3);
        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {

        // 分析集合表达式
        String dimNumber = setFun.getDimNumber();

        // Removes the set's dimension before the member is analysed; for example, {Account:{A},
        // Entity:{E}} with a set on Account passes only {Entity:{E}}.
        Map<String, Set<String>> otherDimRange =
            leftRange.entrySet().stream().filter(k -> !k.getKey().equals(dimNumber)).collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue(), (n1, n2) -> n2));
        Map<String, Set<String>> rangeMap = memberExpr.analyzeRange(otherDimRange, evaluator);
        // An empty result from the member is returned as it is, without adding the set's
        // dimension.
        if (rangeMap.isEmpty()) {
            return rangeMap;
        }
        // The set dimension's values are copied from the caller's range, not computed from the set
        // expression.
        rangeMap.put(dimNumber, leftRange.get(dimNumber));
        return rangeMap;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Set before both children are checked, so the set function sees it; the member is checked
        // first, then the set.
        env.setParentsHasSumFun(true);

        this.memberExpr.doCheck(env);
        this.setFun.doCheck(env);

        // 记录集合函数key与成员表达式的引用关系
        String funKey = setFun.getFunKey();
        // Links the set function's key to the member expression's name before the sum flag is
        // cleared.
        env.addFunKeyRefMemKey(funKey, memberExpr.getName());
        env.setParentsHasSumFun(false);
    }

    @Override
    public String toMdx() {
        return null;
    }
}
