/*
 * Renders a fixed list of members, configured in a rule function, as a set on one dimension. The
 * constructor's key selects a RuleFunction from the environment's function map, and its dimmember
 * value holds comma-separated member numbers. toMdx resolves each number through the data set's
 * view for this dimension and emits an MDX set of long-number references. toPanel shows the
 * members' names, joined by commas, in one text panel. doCheck applies only to the Account
 * dimension and requires every listed member to belong to the data set being checked.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 简版的集合函数 。 如@Simple([科目],(账户1变量1,账户2变量2))
 */
public class SimpleMemberSetFun extends SetFun {

    /**
     * Key of the rule function whose dimmember value lists the members; all three methods read it
     * from the environment's function map.
     */
    private String functionKey;

    public SimpleMemberSetFun(String functionKey) {
        this.functionKey = functionKey;
    }

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache(); // 模型
        Long bizModelId = env.getBizModelId();
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(bizModelId); // 维度-视图
        String dimNumber = this.getDimNumber(); // 维度
        // View assigned to this dimension in the current business model's data set; members are
        // looked up through it. A dimension absent from the map passes a null view id.
        Long viewId = viewMap.get(dimNumber);
        Dimension dimension = modelCache.getDimension(dimNumber);

        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(functionKey);
        String memberNumber = ( String ) ruleFunction.getValue("dimmember"); // 账户1变量1,账户2变量2
        String[] split = memberNumber.split(",");

        // The linked set drops repeated long numbers but keeps first-seen order; for example,
        // members A,B,A yield two entries, A then B.
        Set<String> longNumbers = Sets.newLinkedHashSet();
        for (String memNumber : split) {
            Member member = modelCache.getMember(dimNumber, viewId, memNumber);
            String longNumber = member.getLongNumber();
            longNumbers.add(longNumber);
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        for (String longNumber : longNumbers) {
            String mdxStr = ParseUtils.genLongNumberMdx(dimension.getShortNumber(), longNumber);
            stringBuilder.append(mdxStr).append(",");
        }
        // Removes the comma after the last element before closing the brace, so {x,y, becomes
        // {x,y}.
        stringBuilder.setLength(stringBuilder.length() - 1);
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        IModelCacheHelper modelCache = env.getModelCache(); // 模型
        String dimNumber = this.getDimNumber(); // 维度
        Dimension dimension = modelCache.getDimension(dimNumber);

        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(functionKey);
        String memberNumber = ( String ) ruleFunction.getValue("dimmember"); // 账户1变量1,账户2变量2
        String[] split = memberNumber.split(",");

        StringBuilder sb = new StringBuilder();
        for (String memNumber : split) {
            // Looks the member up on the dimension directly, not through a view as toMdx does, and
            // keeps repeats in the shown names.
            Member member = dimension.getMember(memNumber);
            sb.append(member.getName()).append(",");
        }
        // Drops the trailing comma, so "n1,n2," becomes "n1,n2".
        sb.setLength(sb.length() - 1);

        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(sb.toString(), null);
        panels.add(panel);
        return panels;

    }

    @Override
    public void doCheck(CheckEnvironment env) {
        String dimNumber = this.getDimNumber();
        // Only Account members carry a data set to compare; other dimensions pass without any
        // check.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            Long leftDataSetId = env.getDataSetId();
            IModelCacheHelper modelCache = env.getModelCache();
            Map<String, IRuleFunction> functionMap = env.getFunctionMap();
            IRuleFunction ruleFunction = functionMap.get(functionKey);
            String memberNumber = ( String ) ruleFunction.getValue("dimmember"); // 账户1变量1,账户2变量2
            String[] split = memberNumber.split(",");

            for (String memNumber : split) {
                Member member = modelCache.getMember(dimNumber, memNumber);
                // A single member from another data set rejects the whole list with the no-link
                // message.
                if (!leftDataSetId.equals(member.getDatasetId())) {
                    throw new KDBizException(ParseExceptionCatcher.loadNoLink());
                }

            }
        }
    }
}
