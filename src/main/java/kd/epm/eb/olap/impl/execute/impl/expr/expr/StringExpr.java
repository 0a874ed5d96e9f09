/*
 * Represents a literal text expression that renders as its own name in MDX, Shrek-string and
 * toString output, and as one text panel. Range analysis returns the result of createIgnoreRange.
 * The check rejects a standalone literal, meaning one with no parent expression set in the check
 * environment, unless its text is null in any letter case.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 字符表达式
 *
 */
public class StringExpr implements IExpress {

    /**
     * The literal text, stored as given and returned unchanged by every rendering method.
     */
    private String name = null;

    public String getName() {
        return name;
    }

    public StringExpr() {

    }

    public StringExpr(String name) {
        this.name = name;
    }
    
    @Override
    public String toString() {
        return name;
    }

    @Override
    public String toMdx(Environment env) {
        // The environment is ignored; output is the same as the no-argument form.
        return toMdx();
    }

    @Override
    public String toShrekString(Environment env) {
        return toMdx();
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return createIgnoreRange();
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // With no parent, the name must be non-null or this call fails; "NULL" passes and "abc"
        // throws ParseException. With a parent set, the text is not examined.
        if (env.getParentExpress() == null && !getName().equalsIgnoreCase("null")) {
            throw new ParseException(ResManager.loadKDString("您所输入的公式有错误。",
                "RuleManagePlugin2_98", "epm-eb-formplugin", new Object[0] ));
        }
    }

    @Override
    public String toMdx() {
        return name;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // The key comes from the panel environment rather than a function key, so each literal
        // gets its own panel id.
        ExprPanel panel1 = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel1.addShowStringAndValue(name, null);
        panels.add(panel1);
        return panels;
    }

}
