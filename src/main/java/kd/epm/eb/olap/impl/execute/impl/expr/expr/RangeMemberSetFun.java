/*
 * Builds a member set from a rule function's stored member-range setting. functionKey selects a
 * RuleFunction from the environment, and that function's dimmemberrange value is a
 * Base64-serialized list of MemberCondition entries, each a member number plus a numeric range
 * code. toMdx expands each condition through the model cache into member long numbers and writes
 * them as an MDX set. toPanel lists each member's name with its range name. doCheck runs for the
 * Account dimension only and requires each listed member to belong to the data set being checked.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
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

public class RangeMemberSetFun extends SetFun {
    /**
     * Key into the environment's function map; the function found there must exist and carry a
     * dimmemberrange value, since each method reads it without a null check.
     */
    private String functionKey;

    public RangeMemberSetFun(String functionKey) {
        this.functionKey = functionKey;
    }

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        Long bizModelId = env.getBizModelId();
        // The view id comes from the data set's dimension-to-view map, so it is null when that map
        // has no entry for this dimension.
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(bizModelId);
        String dimNumber = getDimNumber();
        //视图
        Long viewId = viewMap.get(dimNumber);
        Dimension dimension = modelCache.getDimension(dimNumber);
        Map<String, RuleFunction>  functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(functionKey);
        String memberRange = (String) ruleFunction.getValue("dimmemberrange");
        // A LinkedHashSet drops long numbers that several conditions share while keeping the
        // conditions in their listed order; order within one condition follows Collectors.toSet
        // and is not fixed.
        Set<String> longNumbers = Sets.newLinkedHashSet();
        List memberConditions = (List) SerializationUtils.deSerializeFromBase64(memberRange);
        for (Object o : memberConditions) {
            MemberCondition memberCondition = (MemberCondition)o;
            // The range code string is parsed as an int, so a code that is not numeric throws
            // NumberFormatException here.
            List<Member> member = modelCache.getMember(dimNumber, viewId, memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange()));
            Set<String> collect = member.stream().map(Member::getLongNumber).collect(Collectors.toSet());
            longNumbers.addAll(collect);
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        for (String longNumber : longNumbers) {
            String mdxStr = ParseUtils.genLongNumberMdx(dimension.getShortNumber(), longNumber);
            stringBuilder.append(mdxStr).append(",");
        }
        // The trailing comma is removed only if something was written, so no members yields {} and
        // two members yield {m1,m2}.
        if (!longNumbers.isEmpty()) {
            stringBuilder.setLength(stringBuilder.length()-1);
        }
        stringBuilder.append("}");
        return stringBuilder.toString();

    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        String dimNumber = getDimNumber();
        Dimension dimension = modelCache.getDimension(dimNumber);
        Map<String, RuleFunction>  functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(functionKey);
        String memberRange = (String) ruleFunction.getValue("dimmemberrange");
        StringBuilder sb = new StringBuilder();
        List memberConditions = (List) SerializationUtils.deSerializeFromBase64(memberRange);
        for (Object o : memberConditions) {
            MemberCondition memberCondition = (MemberCondition)o;
            String number = memberCondition.getNumber();
            // Each member is found on the dimension by number and shown as its name, a dot, the
            // RangeEnum name for its code and a comma; the final comma is trimmed after the loop.
            Member member = dimension.getMember(number);
            sb.append(member.getName()).append(".").append(RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange())).getName()).append(",");

        }
        sb.setLength(sb.length()-1);

        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel = new ExprPanel(env.createKey(),ExprPanelType.String,false);
        panel.addShowStringAndValue(sb.toString(), null);
        panels.add(panel);

        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        String dimNumber = getDimNumber();
        // Only Account members are checked; members of every other dimension pass without any
        // check.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            Long leftDataSetId = env.getDataSetId();
            IModelCacheHelper modelCache = env.getModelCache();
            Map<String, IRuleFunction> functionMap = env.getFunctionMap();
            IRuleFunction ruleFunction = functionMap.get(functionKey);
            String memberRange = (String) ruleFunction.getValue("dimmemberrange");
            StringBuilder sb = new StringBuilder();
            List memberConditions = (List) SerializationUtils.deSerializeFromBase64(memberRange);
            for (Object o : memberConditions) {
                MemberCondition memberCondition = (MemberCondition)o;
                String memNumber = memberCondition.getNumber();
                Member member = modelCache.getMember(dimNumber, memNumber);
                // Each condition's member must carry the data set id under check, and the first
                // one that does not throws a KDBizException with the no-link message.
                if (!leftDataSetId.equals(member.getDatasetId())) {
                    throw new KDBizException(ParseExceptionCatcher.loadNoLink());
                }
            }

        }
    }
}
