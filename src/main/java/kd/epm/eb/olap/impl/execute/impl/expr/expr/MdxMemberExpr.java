/*
 * Renders one referenced rule cell, identified by its key `name`, into several forms: MDX tuples,
 * "dim@member" strings for the shrek engine, display panels, range analysis and checks. The
 * Environment-based methods look up the cell's RuleRightItemDto by `name` and join dimension paths
 * with "," or with "*" in sum-function mode. The no-argument `toMdx()` and `toLeftMdx()` read a
 * FormulaPojo instead, so `setPojo` must be called before them. `analyzeRange` narrows a left-side
 * range by this cell's referenced members and any period offset. It caches leaf expansions per
 * dimension in instance state.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.dao.FormulaPojo;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.olap.impl.query.kd.mdx.MdxUtils;
import kd.epm.eb.olap.impl.utils.OlapUtils;
import kd.epm.eb.olap.impl.utils.OptimizeUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Mdx 成员表达式
 *
 */
public class MdxMemberExpr extends MemberExpr {
    /**
     * Key shared by every lookup here: the right-item map, the panel member map, the formula pojo
     * maps, the offset map and the evaluator's collect cache. It stays null until it is set
     * through the constructor or `setName`.
     */
    private String name = null;

    public MdxMemberExpr() {
        super();
    }

    public MdxMemberExpr(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds one cell tuple. The prefix is `LinkValue("<datasetId>","` when the item's dataset
     * differs from the environment's model, "(" in sum-function mode and "Value(" otherwise. Each
     * part is followed by "," (or "*" in sum mode), and the last separator is cut before closing.
     * Example, not sum mode, with only a non-fixed dimension of short number E and analyze-view
     * member long number E01!E0101: "Value(`E`.`E01`.`E0101`)".
     */
    @Override
    public String toMdx(Environment env) {
        // 取出成员缓存中对应的对象
        RuleRightItemDto rightItemDto = getRightItemDto(env);
        Set<String> fixDimension = env.getFixDimension();
        // 模型缓存
        IModelCacheHelper modelCache = env.getModelCache();
        // 当前数据集的视图
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(env.getBizModelId());
        // A non-null dataset id means the cell is tied to a specific cube. A null id sends control
        // to the branch that handles account through fixed dimensions or the placeholder.
        Long currentMemberBizModelId = rightItemDto.getDataSetId();
        // 分析视图
        Map<String, Long> analyzeViewMap = env.getAnalyzeViewMap();

        StringBuilder mdxSb = new StringBuilder();
        if (currentMemberBizModelId != null) {
            // 说明另一个模型与当前模型不是同一个模型
            if (!currentMemberBizModelId.equals(env.getBizModelId())) {
                // 不能使用当前模型固定维度
                fixDimension = env.getOtherCubeFixDimension().get(currentMemberBizModelId);
                // Everything after this opening quote forms the quoted tuple text that the closing
                // `")` ends.
                mdxSb.append("LinkValue(\"").append(currentMemberBizModelId).append("\",\"");
            } else if (env.isSumFunMember()) {
                mdxSb.append("(");
            } else {
                mdxSb.append("Value(");
            }
            // Account is written first and only once. It is skipped later in the loop. Nothing is
            // written here when the item has no account member.
            if (!fixDimension.contains(SysDimensionEnum.Account.getNumber())) {
                Optional<FormulaMemberDto> accountMemberDto = rightItemDto.getFormulaMemberList().stream()
                        .filter(formulaMemberDto -> SysDimensionEnum.Account.getNumber().equals(formulaMemberDto.getDimNumber())
                        )
                        .findFirst();
                if (accountMemberDto.isPresent()) {
                    FormulaMemberDto formulaMemberDto = accountMemberDto.get();
                    String dimShortNumber = formulaMemberDto.getDimShortNumber();
                    Member accountMember = modelCache.getMember(formulaMemberDto.getDimNumber(), formulaMemberDto.getNumber());
                    String longNumber = accountMember.getLongNumber();
                    mdxSb.append(ParseUtils.genLongNumberMdx(dimShortNumber, longNumber));
                    if (env.isSumFunMember()) {
                        mdxSb.append("*");
                    } else {
                        mdxSb.append(",");
                    }
                }
            }

        } else {
            // 科目为固定维度
            if (fixDimension.contains(SysDimensionEnum.Account.getNumber())) {
                mdxSb.append("Value(");
            } else if (!SysDimensionEnum.Account.getNumber().equals(env.getCalcDimNumber())) {
                // 科目不是计算维是其他维度
                mdxSb.append("Value(");
            } else {
                // 科目为计算维，使用科目占位符
                mdxSb.append("Value(");
                mdxSb.append("${account}");
                if (env.isSumFunMember()) {
                    mdxSb.append("*");
                } else {
                    mdxSb.append(",");
                }
            }

        }

        // A non-zero offset replaces the period member with a relative one. For example, an offset
        // of -1 appends the period short number in backticks, then ".CurrentMember.Lead(-1)".
        if (rightItemDto.getPeriodOffset() != null && rightItemDto.getPeriodOffset() != 0) {
            // 期间偏移
            mdxSb.append('`').append(SysDimensionEnum.BudgetPeriod.getShortNumber()).append('`').append('.').append("CurrentMember.Lead(")
                    .append(rightItemDto.getPeriodOffset()).append(")");
            if (env.isSumFunMember()) {
                mdxSb.append("*");
            } else {
                mdxSb.append(",");
            }
        }
        for (FormulaMemberDto formulaMemberDto : rightItemDto.getFormulaMemberList()) {
            String dimNumber = formulaMemberDto.getDimNumber();
            // 排除固定维度、有偏移的期间维度和科目维度
            if (fixDimension.contains(dimNumber) || (rightItemDto.getPeriodOffset() != null && rightItemDto.getPeriodOffset() != 0 && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) || SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                continue;
            }
            Dimension dimension = modelCache.getDimension(dimNumber);
            // The analyze view is tried first and yields the full long-number path. The fallback
            // through the dataset's own view writes only the member number as a single segment, so
            // "E0101" becomes "`E`.`E0101`".
            Member member = modelCache.getMember(dimNumber, analyzeViewMap.get(dimNumber), formulaMemberDto.getNumber());

            if (member == null) {
                member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), formulaMemberDto.getNumber());
                if (member == null) {
                    // The member exists in neither view, so the tuple cannot be built.
                    throw new KDBizException("member not found" + formulaMemberDto);
                }
                mdxSb.append(genLongNumberMdx(dimension.getShortNumber(), member.getNumber()));
                if (env.isSumFunMember()) {
                    mdxSb.append("*");
                } else {
                    mdxSb.append(",");
                }
            } else {
                mdxSb.append(genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()));
                if (env.isSumFunMember()) {
                    mdxSb.append("*");
                } else {
                    mdxSb.append(",");
                }
            }
        }
        // Cuts the trailing "," or "*". This assumes something was appended after the prefix.
        mdxSb.setLength(mdxSb.length() - 1);
        // Only the LinkValue prefix starts with 'L'. It needs the inner quote closed as well as
        // the parenthesis.
        if (mdxSb.charAt(0) == 'L') {
            mdxSb.append("\")");
        } else {
            mdxSb.append(")");
        }
        return mdxSb.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Returns a single Member panel. It shows the stored member name, and the value is the
        // string form of the stored value, or null when that value is null.
        List<ExprPanel> panels = Lists.newLinkedList();
        Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
        ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(getName());
        // A missing entry means the stored rule no longer matches its parsed keys, so the user is
        // told to re-edit the rule named by the rule key.
        if (ruleMemberBo == null) {
            throw new KDBizException(ResManager.loadResFormat("规则解析错误，无法找到key[%1]对应的数据库对象，请重新编制该规则[%2]", "", "epm-eb-formplugin", getName(), env.getRuleKey()));
        }
        ExprPanel panel = new ExprPanel(getName(), ExprPanelType.Member, true);
        String val = ruleMemberBo.getValue() == null ? null : ruleMemberBo.getValue().toString();
        panel.addShowStringAndValue(ruleMemberBo.getName(), val);
        panels.add(panel);
        return panels;
    }

    /**
     * Renders the assignment target of the main dimension. When account is the calculation
     * dimension but not the main one, the account placeholder is returned instead. Otherwise one
     * member of the main dimension's left set is taken, and which one depends on that set's
     * iteration order. Keep-tree dimensions use the long-number path, others the plain number. The
     * left set must exist and be non-empty.
     */
    public String toLeftMdx(Environment env) {
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        IModelCacheHelper modelCache = env.getModelCache();
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(env.getBizModelId());
        Set<String> leftMember = leftMembers.get(env.getMainDimNumber());
        if (SysDimensionEnum.Account.getNumber().equals(env.getCalcDimNumber()) && !env.getMainDimNumber().equals(env.getCalcDimNumber())) {
            return "${account}";
        }
        Dimension dimension = modelCache.getDimension(env.getMainDimNumber());
        Member member = modelCache.getMember(env.getMainDimNumber(), viewMap.get(env.getMainDimNumber()), leftMember.iterator().next());
        if (dimension.isKeepTree()) {
            return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber());
        } else {
            return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getNumber());
        }
    }

    /**
     * Shrek form of the left target. For example, main dimension Entity with left member E01 gives
     * "Entity@E01". The left set must be non-empty.
     */
    public String toLeftShrekString(Environment env) {
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        String dimNumber = env.getMainDimNumber();

        Set<String> leftMember = leftMembers.get(dimNumber);
        String memberNumber = leftMember.iterator().next();
        return dimNumber + "@" + memberNumber;
    }

    /**
     * Lists every formula member with no filtering for fixed dimensions or offsets. For example,
     * members Entity@E01 and Account@A1 give "v('Entity@E01,Account@A1')".
     */
    @Override
    public String toShrekString(Environment env) {
        RuleRightItemDto rightItemDto = getRightItemDto(env);
        StringBuilder mdxSb = new StringBuilder("v('");
        for (FormulaMemberDto formulaMemberDto : rightItemDto.getFormulaMemberList()) {
            String dimNumber = formulaMemberDto.getDimNumber();
            mdxSb.append(dimNumber).append("@").append(formulaMemberDto.getNumber()).append(",");
        }
        // Drops the comma after the last member before the closing quote and parenthesis.
        mdxSb.setLength(mdxSb.length() - 1);
        mdxSb.append("')");
        return mdxSb.toString();
    }

    /**
     * Every Environment-based rendering path goes through here. An unknown key fails with the rule
     * number so the rule can be re-edited.
     */
    private RuleRightItemDto getRightItemDto(Environment env) {

        RuleRightItemDto ruleRightItemDto = env.getRuleRightItemDtoMap().get(name);
        if (ruleRightItemDto == null) {
            throw new KDBizException(ResManager.loadResFormat("规则解析错误，无法找到key[%1]对应的数据库对象，请重新编制该规则[%2]", "", "epm-eb-formplugin", getName(), env.getRuleDto().getNumber()));
        }
        return ruleRightItemDto;
    }


    /**
     * Narrows the left range for this cell. A result already collected by the evaluator for this
     * key is returned as is, and this method stores none itself. Without a matching right item,
     * the whole left range goes to the shrek analysis unchanged. Otherwise a per-dimension request
     * is built for the cell's dataset and trimmed by the shrek helper. The trimmed sets are then
     * mapped back onto the evaluator's own dimension list.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // 单个成员表达式缓存获取
        if (evaluator.hasCollect(name)) {
            return evaluator.getCollect(name);
        }
        Dataset dataSet = evaluator.getDataSet();
        String[] dimensionNum = evaluator.getDimensionNum();
        IModelCacheHelper modelCache = evaluator.getModelCache();
        RuleDto ruleDto = evaluator.getRuleDto();
        List<RuleRightItemDto> rightItems = ruleDto.getRuleRightItemDto();
        Optional<RuleRightItemDto> first = rightItems.stream()
                .filter(item -> item.getMemberKey().equals(name))
                .findFirst();
        Integer offset = ruleDto.getOffsetMap().get(name);
        boolean hasPeriodOffSet = offset != null && offset != 0;
        if (!first.isPresent()) {
            return ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(), dataSet, null, leftRange);
        }
        RuleRightItemDto ruleRightItemDto = first.get();
        Optional<FormulaMemberDto> accountOptional = ruleRightItemDto.getFormulaMemberList()
                .stream()
                .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()))
                .findFirst();
        Dataset currentDataSet;
        String[] currentDimensionNum;
        // The account member's dataset decides which dataset and dimension list the right side is
        // checked against. A different dataset is loaded through DatasetServiceHelper.
        if (accountOptional.isPresent()) {
            FormulaMemberDto formulaMemberDto = accountOptional.get();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), formulaMemberDto.getNumber());
            Long currentDataSetId = accountMember.getDatasetId();
            if (!dataSet.getId().equals(currentDataSetId)) {
                currentDataSet = DatasetServiceHelper.getInstance().getDataSet(currentDataSetId);
                currentDimensionNum = modelCache.getDimensionNums(currentDataSetId);
            } else {
                currentDataSet = dataSet;
                currentDimensionNum = dimensionNum;
            }

        } else {
            currentDataSet = dataSet;
            currentDimensionNum = dimensionNum;
        }

        // 右侧引用的成员
        Map<String, Set<String>> rightRefMemberMap = ruleRightItemDto.getRefMemberMap();
        // shrek 执行使用
        Map<String, Set<String>> rightExecuteList = new HashMap<>(16);
        // Dimensions with neither a left range nor right references are left out of the request.
        // Referenced members are expanded to leaves, and other dimensions inherit the left range.
        for (String dimNumber : currentDimensionNum) {
            Set<String> leftR = leftRange.get(dimNumber);
            Set<String> rightRefMembers = rightRefMemberMap.get(dimNumber);
            if (CollectionUtils.isEmpty(leftR) && rightRefMembers == null) {
                continue;
            }
            if (rightRefMembers != null) {
                Set<String> leafMembers = getLeafMembers(modelCache, currentDataSet, dimNumber, rightRefMembers);
                rightExecuteList.put(dimNumber, leafMembers);
            } else {
                rightExecuteList.put(dimNumber, leftR);
            }
        }
        Set<String> skipDim = null;
        // 存在偏移，需要把偏移之后的成员计算出来
        if (hasPeriodOffSet) {
            skipDim = Sets.newHashSet(SysDimensionEnum.BudgetPeriod.getNumber());
            Set<String> leftBps = rightExecuteList.get(SysDimensionEnum.BudgetPeriod.getNumber());
            if (CollectionUtils.isNotEmpty(leftBps)) {
                Set<String> offSetMembers = getOffSetDimMembers(leftBps, modelCache, offset);
                rightExecuteList.put(SysDimensionEnum.BudgetPeriod.getNumber(), offSetMembers);
            }
        }
        Map<String, Set<String>> hasTrimRightMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(), currentDataSet, skipDim, rightExecuteList);
        // 右侧裁剪后无范围，返回空范围
        if (hasTrimRightMap.isEmpty()) {
            return new HashMap<>(1);
        }

        Map<String, Set<String>> returnBackLeftTrimRange = Maps.newHashMapWithExpectedSize(dimensionNum.length);

        // The result is keyed by the evaluator's dimensions, not the right dataset's. Offset
        // periods and dimensions the right side references keep the left range unchanged. The rest
        // take the trimmed set, fall back to the left range, and fail if both are missing.
        for (String dimNumber : dimensionNum) {
            Set<String> rightRefMembers = rightRefMemberMap.get(dimNumber);
            // 时间+偏移返回默认都是本身，只要左边传过来的范围是实时的范围和左边保持一致即可
            if (hasPeriodOffSet && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                returnBackLeftTrimRange.put(dimNumber, leftRange.get(dimNumber));
            } else {
                if (rightRefMembers != null) {
                    returnBackLeftTrimRange.put(dimNumber, leftRange.get(dimNumber));
                } else {
                    Set<String> value = hasTrimRightMap.get(dimNumber);
                    if (value == null) {
                        value = leftRange.get(dimNumber);
                    }
                    if (value == null) {
                        throw new KDBizException("rule(" + ruleDto.getNumber() + ")'s dim(" + dimNumber + "is null ,please reedit this rule.");
                    }
                    returnBackLeftTrimRange.put(dimNumber, value);
                }
            }
        }
        if (rightRefMemberMap.containsKey(evaluator.getPartDimension())) {
            // 暂不处理
        }
        return returnBackLeftTrimRange;
    }

    /**
     * Maps each period number to the member `offset` steps away. Members with no such neighbour
     * are dropped, and duplicates collapse in the set, so the result can be smaller than the
     * input.
     */
    private Set<String> getOffSetDimMembers(Set<String> cellMembers, IModelCacheHelper modelCache, int offset) {
        Set<String> realMembers = Sets.newHashSet();
        for (String member : cellMembers) {
            Member offsetMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), member, offset);
            if (offsetMember != null) {
                realMembers.add(offsetMember.getNumber());
            }
        }
        return realMembers;
    }

    /**
     * Leaf expansions for this instance, keyed by dimension number only. The first expansion
     * computed for a dimension is reused by later calls, whatever dataset or reference set they
     * pass.
     */
    private Map<String, Set<String>> leafRightRefMemberMap = Maps.newHashMapWithExpectedSize(4);

    /**
     * get all right leaf member
     */
    private Set<String> getLeafMembers(IModelCacheHelper modelCache, Dataset currentDataSet, String dimNumber, Set<String> rightRefMembers) {
        // A leaf member adds its own number. A parent adds all leaf numbers the cache returns for
        // it. Each member is resolved in the view of the given dataset.
        return leafRightRefMemberMap.computeIfAbsent(dimNumber, key -> {
            Set<String> leafMembers = new HashSet<>(16);
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(currentDataSet.getId());
            for (String rightRefMember : rightRefMembers) {
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), rightRefMember);
                if (member.isLeaf()) {
                    leafMembers.add(member.getNumber());
                } else {
                    leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                }
            }
            return leafMembers;
        });
    }

    /**
     * Collects, in first-seen order, the dimensions of this cell that are among the evaluator's
     * dimensions and whose left side is missing, empty or multi-member. For example, left Entity
     * {E01} is not collected, while {E01, E02} is. An unknown key yields an empty set.
     */
    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> dimNumbers = evaluator.getDimNumbers();

        RuleDto ruleDto = evaluator.getRuleDto();

        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        List<RuleRightItemDto> rightItems = ruleDto.getRuleRightItemDto();
        Optional<RuleRightItemDto> first = rightItems.stream().filter(item -> item.getMemberKey().equals(name)).findFirst();
        Set<String> collect = Sets.newLinkedHashSet();
        if (!first.isPresent()) {
            return collect;
        }
        RuleRightItemDto ruleRightItemDto = first.get();
        List<FormulaMemberDto> formulaMemberList = ruleRightItemDto.getFormulaMemberList();
        for (FormulaMemberDto formulaMemberDto: formulaMemberList){
            String dimNumber = formulaMemberDto.getDimNumber();
            // 维度号存在
            if (dimNumbers.contains(dimNumber)) {
                // 左侧成员包含当前右侧维度
                Set<String> leftMember = leftMembers.get(dimNumber);
                // 左侧只有单个成员时不收集
                if (CollectionUtils.isEmpty(leftMember) || leftMember.size() > 1) {
                    collect.add(dimNumber);
                }
            }
        }
        return collect;
    }

    /**
     * The formula pojo for this key must exist, or the formula is reported as wrong. When the
     * check is enabled under a sum function, the main dimension and every non-main member
     * dimension are added to the environment's sum-dimension set in place. The account member must
     * then belong to the environment's dataset. It is found by number string when account is the
     * main dimension, and by member id among the non-main members otherwise.
     */
    @Override
    public void doCheck(CheckEnvironment env) {

        kd.epm.eb.common.rule.edit.FormulaPojo formulaPojo = env.getFormulaPojoMap().get(getName());
        if (formulaPojo == null) {
            throw new ParseException(ResManager.loadKDString("您所输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin"));
        }
        IModelCacheHelper modelCache = env.getModelCache();

        if (env.isEnable() && env.isParentsHasSumFun()) {
            // 有本身成员的维度号，以及有多成员表达式的维度号
            Set<String> sumMember = env.getSumMemberSelectDimensions();
            sumMember.add(env.getMainDimNumber());
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            if (notMainMemberList != null) {
                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                    String dimNumber = formulaMembPojo.getDimNumber();
                    sumMember.add(dimNumber);
                }

            }
            // 科目维度
            if (SysDimensionEnum.Account.getNumber().equals(env.getMainDimNumber())) {
                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), formulaPojo.getNumberString());
                if (member == null || !member.getDatasetId().equals(env.getDataSetId())) {
                    throw new ParseException(ParseExceptionCatcher.loadNotDataSetString());
                }

            } else {
                if (notMainMemberList != null) {
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        String dimNumber = formulaMembPojo.getDimNumber();
                        sumMember.add(dimNumber);
                        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                            String memberIdString = formulaMembPojo.getMemberIdString();
                            Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), Long.valueOf(memberIdString));
                            if (member == null || !member.getDatasetId().equals(env.getDataSetId())) {
                                throw new ParseException(ParseExceptionCatcher.loadNotDataSetString());
                            }
                        }
                    }
                }
            }
        }
        // On passes after the first, this key is recorded as a member whose value must be
        // calculated before dependants.
        if (!env.isFirst()) {
            env.getNeedDependCalcMember().add(getName());
        }
    }

    /**
     * Source for the no-argument rendering methods and `getModelCache`. It must be set through
     * `setPojo` before they run.
     */
    private FormulaPojo pojo;

    public void setPojo(FormulaPojo pojo) {
        this.pojo = pojo;
    }

    @Override
    public String toString() {
        // Debug form, such as "MBR:[m1]" for key m1.
        StringBuilder str = new StringBuilder();
        str.append("MBR:[");
        str.append(name);
        str.append(']');
        return str.toString();
    }

    /**
     * Pojo-based rendering. Dimensions marked as optimized in the parameter config are skipped.
     * The budget period is skipped whenever the offset map has an entry for this key, even one
     * pointing to a zero offset. Hierarchy dimensions write the backtick-quoted number, and others
     * write MemberServiceHelper's form of the long number. A missing member or long number fails
     * with the rule number and model id.
     */
    @Override
    public String toMdx() {
        StringBuilder mdx = new StringBuilder();
        FormulaMemberPojo formulaMemberPojos = pojo.getFormulaMembs().get(this.name);
        Map<String, Long> periodoffset = pojo.getPeriodoffset();
        Long periodoff = periodoffset.get(this.name);
        mdx.append("Value(");
        int totalInfo = 0;
        IModelCacheHelper modelCache = pojo.getModelCache();
        Long modelid = modelCache.getModelobj().getId();
        boolean hasAccountDim = false;
        String dataSetNum = null;
        Map<String, Long> viewsByBusModel = modelCache.getViewsByBusModel(pojo.getBizCtrlRangeId());
        for (DimMemberPojo dimMembObj : formulaMemberPojos.getRefDimMembers()) {
            String dimNum = dimMembObj.getDimNumber();
            String dimShortNum = dimMembObj.getDimShortNumber();
            // 优化的我们不再生成
            if ((pojo.getParamConfig() != null && pojo.getParamConfig().hasOptimizeDimension(dimNum)) ||
                    ((periodoff != null) && (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)))) {
                continue;
            }
            String number = dimMembObj.getNumber();
            String _dimShortNum = OlapUtils.handlerDimShortNum(dimShortNum);
            Long viewId = viewsByBusModel.get(dimNum);
            Member member = modelCache.getMember(dimNum, viewId, number);
            if (member == null) {
                throw new KDBizException("Member not found" + dimNum + ":" + number + ",bizrulenumber:" + pojo.getNumber() + ",modelId:" + modelid);
            }
            if (OptimizeUtils.isHierarchy(dimNum)) {
                // 分级汇总维度值可以直接生成
                number = "`" + number + "`";
            } else {
                String longNumber = member.getLongNumber();
                if (StringUtils.isEmpty(longNumber)) {
                    throw new KDBizException("Member longnumber not found" + dimNum + ":" + number + ",bizrulenumber:" + pojo.getNumber() + ",modelId:" + modelid);
                }
                number = MemberServiceHelper.getMdx(longNumber);
            }
            MdxUtils.appendDotMember(mdx, _dimShortNum, number);
            // The account member decides the dataset for LinkValue. It uses the member's data
            // model number when present, or else the number of the dataset that the account member
            // belongs to.
            if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
                hasAccountDim = true;
                dataSetNum = dimMembObj.getDataModelNumber();
                if (StringUtils.isEmpty(dataSetNum)) {
                    Member accMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), dimMembObj.getNumber());
                    dataSetNum = modelCache.getDataSetNumberByDataSet(accMember.getDatasetId());
                }
            }
            totalInfo++;
        }
        // Without an account member, the placeholder stands in for it and counts as one part.
        if (!hasAccountDim) {
            mdx.append("${account}").append(',');
            totalInfo++;
        }

        // The offset map holds the id of an eb_periodvariable record, and its "offset" string
        // feeds Lead. An empty or "0" offset appends nothing, so the trailing character left by
        // the last member is cut instead.
        if (periodoff != null && periodoff != 0L) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(periodoff, "eb_periodvariable");
            String offset = dynamicObject.getString("offset");
            if (StringUtils.isNotEmpty(offset) && !"0".equals(offset)) {
                mdx.append('`').append(SysDimensionEnum.BudgetPeriod.getShortNumber()).append('`').append('.').append("CurrentMember.Lead(").
                        append(offset).append(')');
                totalInfo++;
            } else if (mdx.length() > 0) {
                mdx.setLength(mdx.length() - 1);
            }
        } else if (mdx.length() > 0) {
            mdx.setLength(mdx.length() - 1);
        }
        if (totalInfo == 0) {
            return null;
        }
        mdx.append(')');
        // The wrap happens whenever an account member was present, even if its dataset is the
        // current one. It produces LinkValue("<dataset number>","Value(...)").
        if (dataSetNum != null) {
            mdx.insert(0, "LinkValue(\"" + dataSetNum + "\",\"");
            mdx.append('"').append(')');
        }
        return mdx.toString();
    }

    /**
     * Picks the account reference member, or the first reference when there is none. It fails when
     * the rule has no references at all. A non-account choice returns the placeholder, so only an
     * account member is ever rendered here, in the same way as in `toMdx()`, with the last
     * character removed.
     */
    public String toLeftMdx() {
        StringBuilder mdx = new StringBuilder();
        FormulaMemberPojo formulaMemberPojos = pojo.getFormulaMembs().get(this.name);
        IModelCacheHelper modelCache = pojo.getModelCache();
        Long modelid = modelCache.getModelobj().getId();
        // 当前规则所在业务模型对应的视图
        Map<String, Long> viewsByBusModel = modelCache.getViewsByBusModel(pojo.getBizCtrlRangeId());
        // 应该根据维度号拿出成员：取科目维度成员，没有科目时取首个成员
        Optional<DimMemberPojo> first = formulaMemberPojos.getRefDimMembers().stream()
                .filter(refdimmember -> SysDimensionEnum.Account.getNumber().equals(refdimmember.getDimNumber()))
                .findFirst();
        if (!first.isPresent()) {
            first = formulaMemberPojos.getRefDimMembers().stream().findFirst();
        }
        if (!first.isPresent()) {
            throw new KDBizException("rule " + pojo.getNumber() + " is fake.please set it again.");
        }
        DimMemberPojo dimMembObj = first.get();
        // 获取维度号
        String dimNum = dimMembObj.getDimNumber();
        if (!SysDimensionEnum.Account.getNumber().equals(dimNum)) {
            // 非科目维度直接返回科目占位符
            return "${account}";
        }
        String memberNumber = dimMembObj.getNumber();
        Long viewId = viewsByBusModel.get(dimNum);
        Member member = modelCache.getMember(dimNum, viewId, memberNumber);
        if (member == null) {
            throw new KDBizException("Member not found" + dimNum + ":" + memberNumber + ",bizrulenumber:" + pojo.getNumber() + ",modelId:" + modelid);
        }
        if (OptimizeUtils.isHierarchy(dimNum)) {
            // 分级汇总维度值可以直接生成
            memberNumber = "`" + memberNumber + "`";
        } else {
            String longNumber = member.getLongNumber();
            if (StringUtils.isEmpty(longNumber)) {
                throw new KDBizException("Member longnumber not found" + dimNum + ":" + memberNumber + ",bizrulenumber:" + pojo.getNumber() + ",modelId:" + modelid);
            }
            memberNumber = MemberServiceHelper.getMdx(longNumber);
        }
        String _dimShortNum = OlapUtils.handlerDimShortNum(dimMembObj.getDimShortNumber());
        MdxUtils.appendDotMember(mdx, _dimShortNum, memberNumber);
        mdx.deleteCharAt(mdx.length() - 1);
        return mdx.toString();
    }

    /**
     * Reads the cache through the pojo, so `setPojo` must have been called.
     */
    private IModelCacheHelper getModelCache() {
        return pojo.getModelCache();
    }

    /**
     * Splits the long number on '!' and quotes each segment. For example, short number E and long
     * number E01!E0101 give "`E`.`E01`.`E0101`". A number without '!' gives a single segment.
     */
    private String genLongNumberMdx(String dimShortNumber, String longNumber) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("`").append(dimShortNumber).append("`");
        String[] split = longNumber.split("!");
        for (String number : split) {
            stringBuilder.append(".").append("`").append(number).append("`");
        }
        return stringBuilder.toString();
    }

}
