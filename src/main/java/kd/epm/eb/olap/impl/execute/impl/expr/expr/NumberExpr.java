/*
 * Holds a numeric literal as a BigDecimal and renders it the same way as MDX, ternary text and
 * display text, with trailing zeros stripped. It names no dimensions for rule-enlarge checks and
 * gives the ignore range from createIgnoreRange. Its check enforces the 32-bit signed integer
 * bounds.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 数字表达式
 */
public class NumberExpr implements IExpress {

    public NumberExpr() {

    }

    /**
     * A trailing percent sign is removed and the rest is divided by 100, so "12.5%" becomes 0.125
     * and "50%" becomes 0.5. Other text is parsed directly, and text that is not numeric makes the
     * BigDecimal constructor throw NumberFormatException.
     */
    public NumberExpr(String numeric) {
        if (numeric.endsWith("%")) {
            numeric = numeric.substring(0, numeric.length() - 1);
            this.number = new BigDecimal(numeric).divide(new BigDecimal(100));
        } else {
            this.number = new BigDecimal(numeric);
        }
    }

    private Number number = null;

    public Number getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // stripTrailingZeros followed by toPlainString turns 2.50 into 2.5, and it turns 1000,
        // which stripping alone makes 1E+3, back into 1000 with no exponent.
        if (number instanceof BigDecimal) {
            return ((BigDecimal) number).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(number.toString());
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel = new ExprPanel(env.createKey(),ExprPanelType.String,false);

        panel.addShowStringAndValue(this.toString(),null);
        panels.add(panel);

        return panels;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // A literal names no dimensions; IfExpr treats this null as adding nothing.
        return null;
    }

    @Override
    public String toMdx(Environment env) {
        // The environment has no effect on how a literal renders.
        return this.toMdx();
    }

    @Override
    public String toShrekString(Environment env) {
        return this.toMdx();
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return createIgnoreRange();
    }

    /**
     * The cast relies on the value having come from the String constructor. Values outside the int
     * range throw, for example 2147483648 or -2147483649, while the bounds themselves pass.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        //2^31 -1
        if(((BigDecimal)number).compareTo(new BigDecimal("2147483647"))>0 || ((BigDecimal)number).compareTo(new BigDecimal("-2147483648"))<0){
            throw new ParseException(ResManager.loadResFormat("解析出错,字段超长：%1", "RuleManagePlugin2_41", "epm-eb-formplugin", new Object[]{number}));
        }
    }

    @Override
    public String toMdx() {
        if (number instanceof BigDecimal) {
            return ((BigDecimal) number).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(number.toString());
    }
}
