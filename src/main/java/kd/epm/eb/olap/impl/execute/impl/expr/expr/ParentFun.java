/*
 * Represents a Parent function over a single member expression of one dimension. It renders as the
 * inner member's MDX followed by .Parent and is displayed as @Parent(dimension name, inner member
 * ). Its check runs only when the environment is enabled. It requires an enclosing sum, a
 * dimension not already selected by that sum, present in the current data set and equal to any
 * parent expression's dimension. It then checks the inner member with itself set as the parent.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class ParentFun extends SingleMemberExpr {
    private SingleMemberExpr memberExpr;

    public void setMemberExpr(SingleMemberExpr memberExpr) {
        this.memberExpr = memberExpr;
    }

    public SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }

    @Override
    public String toMdx(Environment env) {
        return memberExpr.toMdx(env) + ".Parent";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // The opening and closing panels share the function key and differ by sequence 0 and 1;
        // the inner member's panels sit between them.
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq,ExprPanelType.String,false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());

        panel1.addShowStringAndValue("@Parent(" + dimension.getName() +",",null);
        panel1.addBackStageKeyAndSeq(getFunKey(),seq++);
        panels.add(panel1);

        panels.addAll(memberExpr.toPanel(env));

        ExprPanel panel2 = new ExprPanel(getFunKey() + seq,ExprPanelType.String,false);
        panel2.addShowStringAndValue(")",null);
        panel2.addBackStageKeyAndSeq(getFunKey(),seq);
        panels.add(panel2);

        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {

        if (!env.isEnable()) {
            return;
        }

        //判断父是否有sum
        if(!env.isParentsHasSumFun()){
            // Each failed rule goes to a ParseExceptionCatcher throw helper, and the rules are
            // tested in the order shown.
            ParseExceptionCatcher.throwNotInSumRange();
        }
        //判断本方法的维度号 sum内是否用过
        String currentFunDimNumber = getDimNumber();
        if(env.getSumMemberSelectDimensions().contains(currentFunDimNumber)){
            ParseExceptionCatcher.throwSumRangeDimensionConflict();
        }
        //判断本方法的维度号 数据集内是否存在
        if(!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)){
            ParseExceptionCatcher.throwDimensionNotInDataSet();
        }

        //判断父是否有重复的fun或者sum
        IExpress parentExpress = env.getParentExpress();
        if (parentExpress != null){
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
            if (!currentFunDimNumber.equals(parentDimNumber)){
                ParseExceptionCatcher.throwDimensionDiffersFromParent(parentDimNumber,getDimNumber());
            }
        }

        //校验子表达式

        env.setParentExpress(this);
        // The inner member is checked with this function as its parent, so its own dimension
        // comparison is made against this one; afterwards the slot is set to null, not to its
        // earlier value.
        memberExpr.doCheck(env);
        env.setParentExpress(null);
    }

}
