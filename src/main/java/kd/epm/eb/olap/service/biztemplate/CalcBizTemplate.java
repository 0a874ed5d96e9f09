/*
 * Runs a business-rule calculation for a request and returns either the calculated cells or, when
 * saving is on, the cells that changed. doService first sorts the request into a CheckResult
 * through checkRuleSimple and checkExecuteRangeLock. It then takes one of three routes: a direct
 * calculation inside the OLAP store through shrekCalc, no calculation at all, or an in-memory
 * algoCalc whose output is diffed against stored data and saved through compareSave or
 * compareSaveForAnalysis. The saveData and returnChangeData flags decide whether anything is
 * written and what is returned. Each route's timings go into the instance's Stats object, which is
 * logged at the end of doService except on the early return when no rule is in scope.
 */
package kd.epm.eb.olap.service.biztemplate;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.service.request.ShrekCalcRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * The constructor is private, so newInstance is the only way to get an instance. A new instance
 * does not save, returns no change data and writes the audit log.
 */
public class CalcBizTemplate {

    private  static final Log log = LogFactory.getLog(CalcBizTemplate.class);
    /**
     * When false, nothing is written: the shrek route is skipped even on Pass, and algoCalc
     * results are returned without compareSave.
     */
    private boolean saveData = false;
    /**
     * setSaveData is the only place either this flag or saveData is changed, so the two always
     * hold the same value.
     */
    private boolean returnChangeData = false;
    private Stats stats = new Stats("CalcBizTemplate");
    /**
     * When true and OlapContext has no save-data context yet, doService installs one tagged as a
     * business-rule event before any save happens.
     */
    private boolean saveLog = true;

    public static CalcBizTemplate newInstance(){return new CalcBizTemplate();}
    private CalcBizTemplate(){}

    public final List<BGCell> doService(AlgoCalcRequest request){
        log.info(StrUtils.format("CalcBizTemplate,request: {}", request.toString()));
        List<BGCell> bgCells = Collections.emptyList();
        CheckResult checkResult;
        // Analysis-canvas calculations skip the simple check, so they always take the algoCalc
        // route and, when saving, are saved through compareSaveForAnalysis.
        if (request.getOptions().getUseAnalysis()) {
            checkResult = CheckResult.NoPass;
        } else {
            checkResult = checkRuleSimple(request);
        }
        if (saveLog && OlapContext.getSaveDataContext() == null){
            // 未设置保存上下文时按业务规则记录保存日志
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BizRule));
        }
        // Pass alone does not pick this route: a Pass request without saveData falls through to
        // the algoCalc branch below.
        if (CheckResult.Pass == checkResult && saveData) {
            Stats.StatItem shrekCalc = stats.createStatItem("shrekCalc");
            QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
            // Stored cells are read before the in-store calculation overwrites them, because they
            // are needed afterwards to work out which cells changed.
            List<BGCell> oldCells = OlapManager.getInstance().queryList(req);
            if(saveData) {
                // checkRuleSimple returns Pass only when there is exactly one rule, so the first
                // rule is the whole rule set here.
                ShrekCalcRequest shrekCalcRequest = new ShrekCalcRequest(
                        request.getModelId(),
                        request.getDatasetId(),
                        request.getMemberInfo(),
                        request.getRules().get(0),
                        saveData
                );
                shrekCalc(shrekCalcRequest);
            }
            if(returnChangeData) {
                List<BGCell> newCells = OlapManager.getInstance().queryList(req);
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(req.getModelId());
                List<Dimension> dimensionList = modelCache.getDimensionList(req.getDatasetId());
                bgCells = AlgoCalcUtils.getChangeCell(oldCells, newCells, dimensionList);
            }
            shrekCalc.close();
        } else if (CheckResult.NoNeedCalc == checkResult) {
            if (!returnChangeData) {
                QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
                bgCells = OlapManager.getInstance().queryList(req);
            }
        } else {
            // Reached for NoPass and PartIn, and also for Pass when saveData is off.
            Stats.StatItem algoCalc = stats.createStatItem("algoCalc");
            if (request.getOptions().getNeedFilterRule()){
                // Only rules whose scope reaches leaf members of the request are kept. If none
                // remain, nothing is calculated, and the return choice matches the NoNeedCalc
                // route.
                List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), request.getRules(), LeafFeature.LEAF);
                if (ruleDtos.isEmpty()){
                    algoCalc.append("rule is not in scope.");
                    algoCalc.close();
                    if (returnChangeData){
                        // Returns before the final stats message and log line are written.
                        return bgCells;
                    }else{
                        QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
                        return OlapManager.getInstance().queryList(req);
                    }
                }
                request.setRules(ruleDtos);
            }
            bgCells = algoCalc(request);
            algoCalc.close();
            Stats.StatItem save = stats.createStatItem("save");
            if(saveData) {
                List<BGCell> changeCells;
                // In an analysis canvas the result is saved to the sandbox member rather than to
                // base data.
                if (request.getOptions().getUseAnalysis()){
                    changeCells = compareSaveForAnalysis(request, bgCells);
                }else {
                    changeCells = compareSave(request, bgCells);
                }
                if(returnChangeData) {
                    bgCells = changeCells;
                }
            }
            save.close();
        }
        // Only the first cell is logged as a sample, to keep the log line short.
        stats.appendMessage(StrUtils.format("result size:{},results sampling:{}",
                bgCells.size(), bgCells.isEmpty() ? "null": bgCells.get(0).toString()));
        log.info(stats.toString("budget-olap-log:"));
        return bgCells;
    }

    /**
     * Only a single rule on leaf members, with no offsets, no functions and no right-side account
     * from another dataset, can be calculated directly in the store. Any other rule gets NoPass,
     * except NOTLEAF, which gets NoNeedCalc.
     */
    private CheckResult checkRuleSimple(AlgoCalcRequest request){
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Long datasetId = request.getDatasetId();

        // Zero rules or several rules both go to the general calculation.
        if (request.getRules().size() != 1) {
            return CheckResult.NoPass;
        }
        RuleDto ruleDto = request.getRules().get(0);
        Map<String, Map<String, Set<String>>> rightMembers = ruleDto.getRightMembers();
        Map<String, Integer> offsetMap = ruleDto.getOffsetMap();
        List<RuleFunction> functions = ruleDto.getFunctions();
        String formulaString = ruleDto.getFormulaString();

        // 判断公式是否执行叶子节点
        if (ruleDto.getLeafFeature() == kd.bos.algo.olap.LeafFeature.ALL) {
            return CheckResult.NoPass;
        } else if (ruleDto.getLeafFeature() == kd.bos.algo.olap.LeafFeature.NOTLEAF) {
            return CheckResult.NoNeedCalc;
        }
        // 判断是否有偏移 或函数 或右侧科目成员无需计算业务模型
        if (MapUtils.isNotEmpty(offsetMap)) {
            return CheckResult.NoPass;
        }
        if (CollectionUtils.isNotEmpty(functions)) {
            return CheckResult.NoPass;
        }

        // A right-side account member from another dataset cannot be read inside this dataset's
        // cube, so such rules are computed in memory.
        if (checkRightAccountMemberNotInDataset(modelCache, datasetId, rightMembers)) {
            return CheckResult.NoPass;
        }
        return checkExecuteRangeLock(request, modelCache);
    }

    /**
     * 判断执行范围是否被锁
     */
    private CheckResult checkExecuteRangeLock(AlgoCalcRequest request, IModelCacheHelper modelCache) {
        Long datasetId = request.getDatasetId();
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelCache, datasetId);
        if (dataLockCache.isEmpty()) {
            return CheckResult.Pass;
        }
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        // 实体
        Set<String> entityNumbers = memberInfo.get(SysDimensionEnum.Entity.getNumber());
        Set<String> bpNumbers = memberInfo.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Set<String> versionNumbers = memberInfo.get(SysDimensionEnum.Version.getNumber());
        Set<String> dtNumbers = memberInfo.get(SysDimensionEnum.DataType.getNumber());
        Set<String> atNumbers = memberInfo.get(SysDimensionEnum.AuditTrail.getNumber());
        // 年份--月份集合
        Map<String, Set<String>> yearToMonthMap = partBpByYear(bpNumbers);
        // allIn stays true only while every combination seen so far is locked. partIn records that
        // at least one locked cell was seen.
        boolean allIn = true;
        boolean partIn = false;
        for (Map.Entry<String, Set<String>> entry : yearToMonthMap.entrySet()) {
            String yearNumber = entry.getKey();
            Set<String> periodNumbers = entry.getValue();
            for (String versionNumber : versionNumbers) {
                for (String dtNumber : dtNumbers) {
                    for (String atNumber : atNumbers) {
                        Map<String, Integer> entityPeriodMap = dataLockCache.getDataLockMap(yearNumber, versionNumber, dtNumber, atNumber);
                        // A combination with no lock map has nothing locked, so not everything can
                        // be locked.
                        if (MapUtils.isEmpty(entityPeriodMap)) {
                            allIn = false;
                            continue;
                        }
                        for (String entityNumber : entityNumbers) {
                            Integer periodInteger  = dataLockCache.getPeriodInteger(entityPeriodMap, entityNumber);
                            // A missing or zero period value means the entity has no locked
                            // periods under this combination.
                            if (periodInteger == null || periodInteger == 0) {
                                allIn = false;
                                continue;
                            }
                            for (String periodNumber : periodNumbers) {
                                if (dataLockCache.isDataLock(periodInteger, periodNumber)) {
                                    // Example: if P2 is unlocked and checked first, it clears
                                    // allIn, and a locked P1 seen after it returns PartIn at once.
                                    // In the other order, P1 sets partIn, P2 clears allIn, and the
                                    // method returns PartIn at the end.
                                    if (!allIn){
                                        return CheckResult.PartIn;
                                    }
                                    partIn = true;
                                    continue;
                                }
                                allIn = false;
                            }
                        }
                    }
                }
            }
        }
        // If no budget period splits into a year and a period, the loops never run, allIn stays
        // true and the result is NoNeedCalc.
        if (allIn) {
            return CheckResult.NoNeedCalc;
        }
        if (partIn) {
            return CheckResult.PartIn;
        }
        return CheckResult.Pass;
    }

    /**
     * Splits budget-period numbers on the first dot into year and period. Example: A.1, A.2 and
     * B.1 give {A: {1, 2}, B: {1}}. Numbers without exactly one dot, such as X or A.1.2, are
     * skipped.
     */
    private Map<String, Set<String>> partBpByYear(Set<String> bpNumbers) {
        Map<String, Set<String>> yearToMonthMap = new HashMap<>(16);
        for (String bpNumber : bpNumbers) {
            String[] split = bpNumber.split("\\.");
            if (split.length != 2) {
                continue;
            }
            String yearNumber = split[0];
            String periodNumber = split[1];
            yearToMonthMap.computeIfAbsent(yearNumber, v -> new HashSet<>(16)).add(periodNumber);
        }
        return yearToMonthMap;
    }

    /**
     * Only the first account member of each right-side item is looked up. A member missing from
     * the cache is treated as being in the dataset.
     */
    private boolean checkRightAccountMemberNotInDataset(IModelCacheHelper modelCache, Long datasetId,
                                                         Map<String, Map<String, Set<String>>> rightMembers) {
        for (Map.Entry<String, Map<String, Set<String>>> entry : rightMembers.entrySet()) {
            Map<String, Set<String>> value = entry.getValue();
            Set<String> rightAccountMembers = value.get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isNotEmpty(rightAccountMembers)) {
                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), rightAccountMembers.iterator().next());
                if (member != null && !datasetId.equals(member.getDatasetId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Translates the single rule into a pair of MDX expressions for the left and right sides. It
     * narrows the request to the rule's left-side members and runs the calculation inside the
     * store, writing results there directly.
     */
    private void shrekCalc(ShrekCalcRequest request) {

        // 执行公式
        RuleDto ruleDto = request.getRule();
        Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
        parse2RPN.parse();
        // The formula must parse to a binary expression whose left side is a member expression;
        // any other shape fails these casts.
        BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        // Collectors.toMap throws IllegalStateException if two right-side items share a member
        // key.
        Map<String, RuleRightItemDto> ruleRightItemDtoMap = ruleRightItemDto.stream()
                .collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));

        //组装参数
        Environment env = new Environment();
        env.setBizModelId(request.getDatasetId());
        env.setMainDimNumber(dimension.getNumber());
        env.setLeftMembers(ruleDto.getLeftMembers());
        env.setRuleRightItemDtoMap(ruleRightItemDtoMap);

        // The left side uses its own rendering because it names the cells to write rather than
        // values to read.
        String leftMdx = ((MdxMemberExpr) binaryExpr.getLeft()).toLeftShrekString(env);
        String rightMdx = binaryExpr.getRight().toShrekString(env);

        String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
        List<Pair<String, String>> rules = Collections.singletonList(Pair.onePair(leftMdx, rightMdx));

        // 按公式左侧成员过滤请求范围
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        // Dimensions that the left side does not constrain keep the full request set. Constrained
        // ones keep only the intersection. Example: request accounts {A1, A2, A3} with left
        // accounts {A2, A9} give {A2}.
        Map<String, Set<String>> calcInfos = Maps.newHashMapWithExpectedSize(memberInfo.size());
        for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
            Set<String> leftSet = ruleDto.getLeftMembers().get(entry.getKey());
            if (leftSet == null) {
                calcInfos.put(entry.getKey(), entry.getValue());
            } else {
                HashSet<String> retainedMembers = new HashSet<>(leftSet);
                retainedMembers.retainAll(entry.getValue());
                if (retainedMembers.isEmpty()) {
                    // 没什么可执行的
                    return;
                }
                calcInfos.put(entry.getKey(), retainedMembers);
            }
        }

        // The final flag tells the store whether to write an audit log for the calculation.
        BgmdShrekDao.getInstance().calcRule(modelCache.getModelobj(), cubeNumber, dimension.getNumber(),
                calcInfos, rules, request.isAddLog());
    }

    private List<BGCell> algoCalc(AlgoCalcRequest request){
        return OlapManager.getInstance().algoCalc(request);
    }

    /**
     * Reads the stored cells for the same scope and passes only cells that differ from them to
     * saveList. It returns whatever saveList returns.
     */
    private List<BGCell> compareSave(AlgoCalcRequest request, List<BGCell> cells) {
        QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
        List<BGCell> oldCells = OlapManager.getInstance().queryList(req);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(req.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(req.getDatasetId());
        LinkedList<BGCell> changeCells = AlgoCalcUtils.getChangeCell(oldCells, cells, dimensionList);

        SaveRequest saveRequest = new SaveRequest(request.getModelId(), request.getDatasetId(), changeCells);
        return OlapManager.getInstance().saveList(saveRequest);
    }

    /**
     * In an analysis canvas the calculated cells are first compared with base data read outside
     * the analysis environment. The resulting cells are then diffed against what the sandbox
     * member already holds and saved under that sandbox member.
     */
    private List<BGCell> compareSaveForAnalysis(AlgoCalcRequest request, List<BGCell> cells){
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
        // The context is held so it can be restored after the base query; clearing it makes the
        // query read base data.
        AnalysisContext analysisContext = OlapContext.getAnalysisContext();
        OlapContext.clearAnalysisContext();
        // 先不基于分析环境进行查询
        QueryRequest baseReq = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
        List<BGCell> baseCells = OlapManager.getInstance().queryList(baseReq);
        LinkedList<BGCell> compareCells = AlgoCalcUtils.getCompareCell(baseCells, cells, dimensionList);

        OlapContext.setAnalysisContext(analysisContext);
        AnalysisCanvasDataset analysisDs = AnalysisCubeService.getInstance()
                .getAnalysisDataset(analysisContext.getAnalysisCanvasId(), analysisContext.getAnalysisBoxId(), request.getDatasetId()
                );
        Map<String, Set<String>> analysisQueryMemberMap = new HashMap<>(request.getMemberInfo());
        // The sandbox member number is the sandbox dimension's short number followed by the
        // analysis dataset's sequence number.
        String sandboxMemNumber = SysDimensionEnum.Sandbox.getShortNumber()+analysisDs.getSeq();
        analysisQueryMemberMap.put(SysDimensionEnum.Sandbox.getNumber(), Sets.newHashSet(sandboxMemNumber));
        FixMember fixMember = new FixMember(SysDimensionEnum.Sandbox.getNumber(), sandboxMemNumber);
        QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), analysisQueryMemberMap);
        // Reads what the sandbox already holds, so only real differences are saved.
        List<BGCell> oldCells = OlapManager.getInstance().queryList(req);
        LinkedList<BGCell> changeCells = AlgoCalcUtils.getChangeCell(oldCells, compareCells, dimensionList);
        SaveRequest saveRequest = new SaveRequest(request.getModelId(), request.getDatasetId(), changeCells);
        // The fixed member makes the save write to the sandbox member instead of base data.
        saveRequest.setFixMemberList(Collections.singletonList(fixMember));
        return OlapManager.getInstance().saveList(saveRequest);
    }

    /**
     * Turning saving on also makes doService return only the changed cells.
     */
    public void setSaveData(boolean saveData) {
        this.saveData = saveData;
        this.returnChangeData = saveData;
    }

    public void setSaveLog(boolean saveLog) {
        this.saveLog = saveLog;
    }

    public boolean getSaveLog() {
        return saveLog;
    }

    /**
     * Pass uses the in-store calculation when saving is on. NoPass and PartIn go to algoCalc.
     * NoNeedCalc skips calculation.
     */
    enum CheckResult{
        /**
         * 可直接在shrek中计算
         */
        Pass,

        /**
         * 需要计算，也需要进行比较保存
         */
        NoPass,

        /**
         * 不需要计算
         */
        NoNeedCalc,

        /**
         * 需要计算
         */
        PartIn
    }
}
