/*
 * Represents @Sibling over one member of one dimension. MDX rendering wraps the member's MDX in
 * SiblingsExcludeSelf. Panel rendering places the member's panels between an opening text panel
 * that names the dimension and a closing parenthesis panel. Checking requires the function to sit
 * inside a SumRange whose selected dimensions exclude this one, within the current data set, and
 * on the same dimension as any parent expression. It then checks the member with itself set as the
 * parent expression.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/*
 * 格式：@Sibling([维度],[编码])
 */
public class SiblingFun extends SetFun {

	private SingleMemberExpr memberExpr;

	public void setMemberExpr(SingleMemberExpr memberExpr) {
		this.memberExpr = memberExpr;
	}
	public SingleMemberExpr getMemberExpr() {
	    return memberExpr;
	}

	@Override
	public String toMdx(Environment env) {
        return "SiblingsExcludeSelf(" + memberExpr.toMdx(env) + ")";
	}

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // seq 0 labels the opening panel and seq 1 the closing one, both under this function's
        // key, so the two text pieces map back to the same function.
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel1.addShowStringAndValue("@Sibling(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        panels.addAll(memberExpr.toPanel(env));

        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(")", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel2);
        return panels;
    }
    @Override
    public void doCheck(CheckEnvironment env) {
        if (!env.isEnable()) {
            return;
        }
        // The flag is on only while an enclosing SumFun is checking its children, so a Sibling
        // used outside @SumRange is rejected here.
        if (!env.isParentsHasSumFun()) {
            ParseExceptionCatcher.throwNotInSumRange();
        }

        String currentFunDimNumber = getDimNumber();

        Set<String> sumMemberSelectDimensions = env.getSumMemberSelectDimensions();
        if (sumMemberSelectDimensions.contains(currentFunDimNumber)) { // sum函数选定维度与WH的sibling选定维度相同，则不允许
            ParseExceptionCatcher.throwSumRangeDimensionConflict();
        }

        Set<String> currentDataSetDimSet = env.getCurrentDataSetDimSet();
        if (!currentDataSetDimSet.contains(currentFunDimNumber)) { // 函数作用域必须包含sibling所在的维度
            ParseExceptionCatcher.throwDimensionNotInDataSet();
        }

        // 父表达式的维度必须与当前函数的维度一致
        IExpress parentExpress = env.getParentExpress();
        if (parentExpress != null) {
            // For example, a parent on Entity with this function on Account fails, because the two
            // dimension numbers differ.
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
            if (!currentFunDimNumber.equals(parentDimNumber)) {
                ParseExceptionCatcher.throwDimensionDiffersFromParent(parentDimNumber, getDimNumber());
            }
        }

        // This function is the parent only while the member is checked; afterwards the parent is
        // reset to null rather than to any earlier value.
        env.setParentExpress(this);
        memberExpr.doCheck(env);
        env.setParentExpress(null);
    }

}
