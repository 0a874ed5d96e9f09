/*
 * Answers report queries, floating-row lookups and saves against an OLAP dataset, and runs the
 * report's enabled business rules on top of the queried data. Queries go through a read-permission
 * filter and a dimension check. Each request is then split by metric data type: numeric metrics
 * get leaf rules run in successor order (with saving and a follow-up rule chain) and then non-leaf
 * rules calculated, while other metrics are only queried. Floating-row lookups turn queried and
 * optionally calculated cells into distinct combinations of floating members inside the requested
 * fixed sections. Saves go through a save template and dispatch the rule chain for the cells that
 * changed.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class OlapReportService {

    private static final Log log = LogFactory.getLog(OlapReportService.class);

    /**
     * Holder idiom: the JVM builds the single instance when this nested class is first
     * initialised, which happens on the first getInstance call, and class initialisation needs no
     * explicit locking.
     */
    private static class InnerClass {
        private static OlapReportService instance = new OlapReportService();
    }

    public static OlapReportService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Returns one FloatRows per usable request, holding the distinct floating-member combinations
     * that carry a non-empty value. It returns null for a null or empty list. A request whose
     * dimension check throws, or that has no floating dimensions, adds no entry, so the result can
     * be shorter than the input. Rules and the model cache come from the first request's model and
     * dataset and are reused for every request.
     */
    public List<FloatRows> getFloatMember(long reportId, List<FloatQueryRequest> requests, String floatCalculate) {
        if (requests == null || requests.isEmpty()) {
            log.info(StrUtils.format("getFloatMember requests is empty."));
            return null;
        }
        log.info(StrUtils.format("getFloatMember,reportId: {},requests: {}", reportId, requests.toString()));
        Stats stats = new Stats("getFloatMember");
        stats.appendMessage(StrUtils.format("reportId: {},request size: {}", reportId, requests.size()));
        List<FloatRows> floatRowsList = Lists.newArrayListWithExpectedSize(requests.size());
        Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(requests.get(0).getModelId());
        List<RuleDto> rules = queryRuleList(modelCache, templateRuleIds, requests.get(0).getDatasetId());

        // One Options object serves every request, so once a request with dataset views turns
        // analysis view on, it stays on for all later requests.
        Options options = new Options();
        for (FloatQueryRequest request : requests) {

            Stats.StatItem statItem = stats.createStatItem(StrUtils.format("do Float: float number{}", request.getNumber()));
            Long datasetId = request.getDatasetId();
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);

            // 查询条件中是否有校验维度的错误标识
            try {
                // A failed check only logs and skips this request; it does not abort the whole
                // call.
                OlapManager.getInstance().checkDimension(request.getMemberInfo(), dimensionList);
            } catch (KDBizException e) {
                log.error(e);
                continue;
            }

            if (CollectionUtils.isEmpty(request.getFloatDims())) {
                continue;
            }
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
            FloatRows floatRows = new FloatRows(request.getNumber(), request.getSeq(), request.getFloatDims());
            //固定成员拼接
            FloatQueryRequest.FixedDim fixedDim = request.getFixedDim();
            // Each wanted fixed-member combination is joined with "!", e.g. ["E1","A1"] becomes
            // "E1!A1". Cell keys are built later in getDimNumbers order, so each inner list
            // matches only if it uses that same order.
            Set<String> sections = Sets.newHashSetWithExpectedSize(fixedDim.getMemberNumbers().size());
            for (List<String> memberNumber : fixedDim.getMemberNumbers()) {
                String join = StringUtils.join(memberNumber, "!");
                sections.add(join);
            }

            // The request's member info is copied into fresh linked sets, so the permission filter
            // and filterTopItems below can change the query without touching the request itself.
            Map<String, Set<String>> query = Maps.newLinkedHashMap();
            request.getMemberInfo().forEach((dim, mem) -> query.computeIfAbsent(dim, v -> Sets.newLinkedHashSet()).addAll(mem));

            List<String> floatDims = request.getFloatDims();
            // The selected dimensions are the fixed ones followed by the floating ones, which
            // covers every member the key-building loop reads from a cell.
            List<String> selectDims = Lists.newArrayList(fixedDim.getDimNumbers());
            selectDims.addAll(floatDims);
            QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId()
                    , query
                    , selectDims);
            Stats.StatItem filterPermStat = stats.createStatItem(StrUtils.format("filterPermRead"));
            req = AlgoCalcUtils.filterPermRead(req,modelCache);
            filterPermStat.close();
            // When the permission filter yields null or the dimension check rejects the filtered
            // query, the request still adds a FloatRows, but with no rows.
            if (req != null && !OlapManager.getInstance().checkDimensionNoError(dimensionList, req.getMemberInfo())) {
                //非模型根权限用户只保留浮动维的最上级成员
                if(request.getRangeType()==1 && request.isFilterTopItems() && !ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), request.getModelId())) {
                    this.filterTopItems(modelCache, request.getFloatDims(), req.getMemberInfo());
                }
                List<BGCell> cells = OlapCommService.getInstance().queryList(req);
                //有视图时开启视图分析
                if (!MapUtils.isEmpty(viewMap)) {
                    options.setAnalysisView(true);
                }
                // Rule scope is matched against the request's own member info, not against the
                // permission-filtered query.
                List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), rules, LeafFeature.NOTLEAF);
                // Rule trial calculation needs floatCalculate "1", at least one in-scope non-leaf
                // rule and range type 1. The calculated cells are appended, so values that exist
                // only after calculation can also produce floating rows.
                if ("1".equals(floatCalculate) && !ruleDtos.isEmpty() && request.getRangeType()==1) {//开启规则试算 未勾选范围 则不进行计算
                    AlgoCalcRequest calcRequest = new AlgoCalcRequest(req.getModelId(),
                            req.getDatasetId(),
                            req.getViewMap(),
                            req.getMemberInfo(),
                            ruleDtos, options);
                    List<BGCell> algoCells = OlapManager.getInstance().algoCalc(calcRequest);
                    if (algoCells != null && !algoCells.isEmpty()) {
                        cells.addAll(algoCells);
                    }
                }
                statItem.append("cell Size:" + cells.size());
                List<FloatRows.FloatRow> rows = Lists.newArrayListWithExpectedSize(cells.size());
                StringBuilder fixedDimSb = new StringBuilder();
                StringBuilder floatDimSb = new StringBuilder();
                //去掉重复项
                Set<String> contains = new HashSet<>(16);
                for (BGCell cell : cells) {
                    Object value = cell.getValue();
                    //去掉为空的
                    if (value == null ||
                            (value instanceof String ? StringUtils.isBlank((String) value)
                                    : value instanceof Number && ConvertUtils.equalValue(BigDecimal.ZERO, value))) {
                        continue;
                    }
                    Map<String, String> memberMap = cell.getMemberMap();
                    fixedDimSb.setLength(0);
                    for (String dimNumber : fixedDim.getDimNumbers()) {
                        // A dimension missing from the cell appends the text "null", which then
                        // matches no section.
                        fixedDimSb.append(memberMap.get(dimNumber)).append('!');
                    }
                    // Drops the trailing separator. For fixed dims Entity and Account with members
                    // E1 and A1, "E1!A1!" becomes "E1!A1".
                    fixedDimSb.setLength(fixedDimSb.length() - 1);
                    if (!sections.contains(fixedDimSb.toString())) {
                        continue;
                    }

                    floatDimSb.setLength(0);
                    for (String dimNumber : floatDims) {
                        floatDimSb.append(memberMap.get(dimNumber)).append('!');
                    }
                    floatDimSb.setLength(floatDimSb.length() - 1);
                    String uniqueKey = floatDimSb.toString();
                    // Set.add returns false for a key already seen, so only the first cell of each
                    // floating combination makes a row, and rows keep cell order.
                    if (!contains.add(uniqueKey)) {
                        continue;
                    }
                    FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
                    // Row items follow floatDims order, the same order used for the uniqueness
                    // key.
                    List<String> items = Lists.newArrayListWithExpectedSize(floatDims.size());
                    for (String floatDim : floatDims) {
                        items.add(memberMap.get(floatDim));
                    }
                    floatRow.setColItems(items);
                    rows.add(floatRow);
                }
                floatRows.setFloatRows(rows);
                floatRowsList.add(floatRows);
                statItem.close();
            } else {
                statItem.close();
                floatRows.setFloatRows(Collections.emptyList());
                floatRowsList.add(floatRows);
            }
        }
        stats.close();
        log.info(stats.toString("budget-olap-query:"));
        return floatRowsList;
    }


    /**
     * 过滤入参的成员集合，只保留浮动维的最上级成员
     *
     * @param modelCacheHelper 模型缓存助手
     * @param floatDims        浮动维列表
     * @param memberInfo       维度与成员关系
     */
    private void filterTopItems(IModelCacheHelper modelCacheHelper, List<String> floatDims, Map<String, Set<String>> memberInfo) {
        if (modelCacheHelper == null ||
                floatDims == null ||
                memberInfo == null)
            return;

        Set<String> memNumbers = null;
        Set<String> memLongNumbers = null;
        List<Member> members = null;
        //遍历每个维度
        for (String dimNumber : floatDims) {
            memNumbers = memberInfo.get(dimNumber);
            if (memNumbers != null &&
                    memNumbers.size() > 1) {
                Set<String> topMemNumbers = new HashSet<>(16);
                members = new ArrayList<>(modelCacheHelper.getMembers(dimNumber, memNumbers));
                //按照长编码正序
                members.sort(Comparator.comparing(Member::getLongNumber));
                String prevLongNum = "";

                for (Member member : members) {
                    //检查当前的长编码是否是上一次的长编码的子
                    if (member.getLongNumber().startsWith(prevLongNum + '!')) {
                        continue;
                    }
                    topMemNumbers.add(member.getNumber());
                    prevLongNum = member.getLongNumber();
                }

                memberInfo.put(dimNumber, topMemNumbers);
            }

        }

    }

    //防止父子节点一起过来
    private boolean checkItems(IModelCacheHelper modelCache, List<String> floatDims, Map<String, Long> viewMap, List<String> items) {
        Boolean isAllEquals = null;
        for (int i = 0; i < floatDims.size(); i++) {
            String dimNumber = floatDims.get(i);
            Long viewId = viewMap.get(dimNumber);
            Member member = modelCache.getMember(dimNumber, viewId, items.get(i));
            if (isAllEquals == null) {
                isAllEquals = member.isLeaf();
            } else {
                //isLeaf值不相等，存在父子集
                if (!isAllEquals.equals(member.isLeaf())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Uses an explicit set of rule ids instead of those attached to a report template. It passes a
     * null report id, which calcChain forwards as the template id. requests must not be empty,
     * because the first request supplies the model and dataset.
     */
    public List<BGCell> reportQuery(Set<Long> bizruleIds, List<QueryRequest> requests) {
        log.info(StrUtils.format("reportQuery,bizruleIds: {},requests: {}", bizruleIds, requests.toString()));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(requests.get(0).getModelId());
        List<RuleDto> rules = queryRuleList(modelCache, bizruleIds, requests.get(0).getDatasetId());
        return reportQuery(null, rules, requests);
    }

    /**
     * Returns an empty list for null or empty ids. Otherwise it reads the cached rules of the
     * business model behind the dataset and keeps those whose status is true and whose id is in
     * ruleIds. Requested ids with no enabled rule are silently dropped.
     */
    private List<RuleDto> queryRuleList(IModelCacheHelper modelCache, Set<Long> ruleIds, Long datasetId) {
        if (CollectionUtils.isEmpty(ruleIds)) {
            return Collections.emptyList();
        }
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        List<RuleDto> allRuleList = RuleService.getInstance().listRuleFromCacheContext(bizModelId);
        return allRuleList.stream().filter(RuleDto::getStatus).filter(rule -> ruleIds.contains(rule.getId())).collect(Collectors.toList());
    }

    /**
     * Loads the rules attached directly to the report template and runs the shared query path with
     * the report id, so leaf results can feed the template's rule chain.
     */
    public List<BGCell> reportQuery(long reportId, List<QueryRequest> requests) {
        log.info(StrUtils.format("reportQuery,reportId: {},requests: {}", reportId, requests.toString()));
        Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(requests.get(0).getModelId());
        List<RuleDto> rules = queryRuleList(modelCache, templateRuleIds, requests.get(0).getDatasetId());
        return reportQuery(reportId, rules, requests);
    }

    /**
     * Same as the report-id reportQuery, except the rule list is first reduced with the NOTLEAF
     * feature before the shared path filters it again per stage.
     */
    public List<BGCell> export(long reportId, List<QueryRequest> requests) {
        log.info(StrUtils.format("export,reportId: {},requests: {}", reportId, requests.toString()));
        Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(requests.get(0).getModelId());
        List<RuleDto> rules = queryRuleList(modelCache, templateRuleIds, requests.get(0).getDatasetId());
        rules = AlgoCalcUtils.filterRuleByLeafFeature(rules, LeafFeature.NOTLEAF);
        return reportQuery(reportId, rules, requests);
    }

    /**
     * Shared query path. It filters by read permission, normalises view maps, and checks every
     * request's dimensions before any calculation, so one invalid request throws before any leaf
     * rule saves data. Each request is split into a numeric-metric copy, which goes through leaf
     * and non-leaf rule calculation, and a non-numeric copy, which is only queried. Both results
     * are appended to the output. Every request must list Metric members.
     */
    private List<BGCell> reportQuery(Long reportId, List<RuleDto> rules, List<QueryRequest> requests) {
        Long modelId = requests.get(0).getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Stats stats = new Stats("reportQuery");
        List<Long> ruleIds = rules.stream().map(RuleDto::getId).collect(Collectors.toList());
        stats.appendMessage(StrUtils.format("bizruleIds: {},request size: {}", ruleIds, requests.size()));
        //过滤权限读权限
        Stats.StatItem statItem = stats.createStatItem(StrUtils.format("filterPermRead,request size: {}", requests.size()));
        requests = AlgoCalcUtils.filterPermRead(requests,modelCache);
        statItem.close();
        // When permission filtering leaves nothing, it logs the stats and returns an empty list
        // without calculating.
        if (requests.isEmpty()) {
            stats.appendMessage("all request is empty");
            log.info(stats.toString("budget-olap-log:"));
            return Collections.emptyList();
        }
        Options options = new Options();
        options.setNeedFilterRule(false);
        this.dealSpecialViewMap(requests, modelCache, options);

        for (QueryRequest request : requests) {
            Long datasetId = request.getDatasetId();
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
            OlapManager.getInstance().checkDimension(request.getMemberInfo(), dimensionList);
        }
        List<BGCell> calcCells = Lists.newLinkedList();
        // Sets the save context on OlapContext before the loop, so saves made by leaf rule
        // calculation are recorded under the report audit event.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Report));
        // Reads the model's rule control parameters once. A missing map or missing
        // "execrulewhenopen" entry leaves leaf execution on. A present value must be a Boolean, or
        // the cast fails.
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelId, ParamTreeTypeEnum.BGMD_RULE.getCode());
        for (QueryRequest request : requests) {
            QueryRequest queryRequestMoney = this.copyMoneyRequest(modelCache, request, true);
            if (queryRequestMoney != null) {
                Stats.StatItem calcLeaf = stats.createStatItem("calc Leaf");
                boolean execRuleWhenOpen = true;
                if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("execrulewhenopen"))) {
                    execRuleWhenOpen = (boolean) paramMap.get("execrulewhenopen");
                }
                if (execRuleWhenOpen) {
                    // getLeafMap returns null when any dimension has no leaf member, and then the
                    // leaf stage is skipped for this request.
                    Map<String, Set<String>> leafMap = this.getLeafMap(queryRequestMoney, modelCache);
                    List<BGCell> changedCells = Lists.newArrayList();
                    if (MapUtils.isNotEmpty(leafMap)) {
                        List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(leafMap, rules, LeafFeature.LEAF);
                        calcLeaf.append("rule size:" + ruleDtos.size());
                        if (!ruleDtos.isEmpty()) {
                            Map<String, Long> viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
                            //构建DAG图
                            MutableGraph<Long> graph = buildDagGraph(ruleDtos);
                            //迭代遍历dag图，计算规则，直到图中无节点
                            while (!graph.nodes().isEmpty()) {
                                Set<Long> zeroNodes = graph.nodes().stream().filter(node -> graph.inDegree(node) == 0).collect(Collectors.toSet());
                                // If nodes remain but none has in-degree zero, they form a cycle.
                                // All remaining rules are calculated together once and the loop
                                // ends, so it cannot spin forever.
                                if (zeroNodes.isEmpty()) {
                                    //剩余节点成环，一起计算后结束
                                    List<RuleDto> ruleDtoList = ruleDtos.stream().filter(ruleDto -> graph.nodes().contains(ruleDto.getId())).collect(Collectors.toList());
                                    changedCells.addAll(calcRule(ruleDtoList, leafMap, viewMap, queryRequestMoney, options));
                                    break;
                                } else {
                                    if (CollectionUtils.isNotEmpty(zeroNodes)) {
                                        List<RuleDto> ruleDtoList = ruleDtos.stream().filter(ruleDto -> zeroNodes.contains(ruleDto.getId())).collect(Collectors.toList());
                                        changedCells.addAll(calcRule(ruleDtoList, leafMap, viewMap, queryRequestMoney, options));
                                        zeroNodes.forEach(graph::removeNode);
                                    }
                                }
                            }
                        }
                        // 向下计算
                        if (!changedCells.isEmpty()) {
                            // 后续链
                            this.calcChain(reportId, modelId, modelCache, request, changedCells);
                            changedCells.clear();
                        }
                    }
                } else {
                    calcLeaf.append("param execrulewhenopen is false,don't need to execute leaf");
                }
                calcLeaf.close();

                Stats.StatItem calcNotLeaf = stats.createStatItem("calc NoLeaf");
                // Non-leaf rules are scoped by the full numeric-metric member info. Their results
                // come from algoCalc and are not saved here.
                List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(queryRequestMoney.getMemberInfo(), rules, LeafFeature.NOTLEAF);
                calcNotLeaf.append("rule size:" + ruleDtos.size());
                AlgoCalcRequest calcRequest = new AlgoCalcRequest(queryRequestMoney.getModelId(),
                        queryRequestMoney.getDatasetId(),
                        queryRequestMoney.getViewMap(),
                        queryRequestMoney.getMemberInfo(),
                        ruleDtos, options);
                List<BGCell> cells = OlapManager.getInstance().algoCalc(calcRequest);
                calcNotLeaf.close();
                stats.appendMessage(StrUtils.format("result size:{},results sampling:{}", cells.size(), cells.isEmpty() ? "null" : cells.get(0).toString()));
                calcCells.addAll(cells);
            }
            // Non-numeric metrics go through a plain query with no rule calculation.
            QueryRequest queryRequestNoMoney = this.copyMoneyRequest(modelCache, request, false);
            if (queryRequestNoMoney != null) {
                List<BGCell> bgCells = OlapManager.getInstance().queryList(queryRequestNoMoney);
                calcCells.addAll(bgCells);
            }
        }
        log.info(stats.toString("budget-olap-log:"));
        return calcCells;
    }

    /**
     * Dispatches the remote "executeRuleChain" call with REFRESH type, the changed cells, and a
     * template descriptor built from the model, the report id, the current entity and the
     * request's member scope. The request must name at least one Entity member. Only the first one
     * the set yields is used as the current entity.
     */
    private void calcChain(Long reportId, Long modelId, IModelCacheHelper modelCache, QueryRequest request, List<BGCell> changedCells) {
        request.getDatasetId();
        Set<String> entitysNumber = request.getMemberInfo().get(SysDimensionEnum.Entity.getNumber());
        Long currentEntityId = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entitysNumber.iterator().next()).getId();

        Map<String, Set<String>> templateScope = Maps.newHashMap();
        kd.epm.eb.common.utils.MapUtils.mergeMap(request.getMemberInfo(), templateScope);

        RuleTemplateInfo ruleTemplateInfo = new RuleTemplateInfo(modelId, reportId, currentEntityId, templateScope);

        DispatchServiceHelper.invokeBizService("epm", "eb", "RuleExecutionService", "executeRuleChain", new Object[]{ruleTemplateInfo, request.getDatasetId(), ruleTemplateInfo.getModelId(), changedCells, RuleExecuteTypeEnum.REFRESH.getType()});
    }

    /**
     * Runs the given rules through the calc template with data saving on and logging off, and
     * returns the cells it produces. When exactly one rule is given, each leaf dimension is
     * narrowed to the rule's left-side members. For example, leaf Account {A1,A2,A3} with rule
     * scope {A2,A4} becomes {A2}, while dimensions the rule leaves unscoped keep the full leaf
     * set. Several rules together use leafMap unchanged, since their scopes differ. A narrowed set
     * can end up empty.
     */
    private List<BGCell> calcRule(List<RuleDto> ruleDtoList, Map<String, Set<String>> leafMap,
                                  Map<String, Long> viewMap, QueryRequest queryRequestMoney, Options options) {
        CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
        calcBizTemplate.setSaveData(true);
        calcBizTemplate.setSaveLog(false);
        Map<String, Set<String>> calcMap = leafMap;
        if (ruleDtoList.size() == 1) {
            calcMap = new HashMap<>(leafMap.size());
            Map<String, Set<String>> leftMembers = ruleDtoList.get(0).getLeftMembers();
            for (Map.Entry<String, Set<String>> entry : leafMap.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> ruleScope = leftMembers.get(dimNumber);
                if (CollectionUtils.isEmpty(ruleScope)) {
                    calcMap.put(dimNumber, entry.getValue());
                    continue;
                }
                Sets.SetView<String> intersection = Sets.intersection(ruleScope, entry.getValue());
                // Sets.intersection returns a live view, so it is copied into its own set.
                calcMap.put(dimNumber, new HashSet<>(intersection));
            }
        }
        AlgoCalcRequest calcRequest = new AlgoCalcRequest(queryRequestMoney.getModelId(),
                queryRequestMoney.getDatasetId(),
                viewMap,
                calcMap,
                ruleDtoList, options);
        return calcBizTemplate.doService(calcRequest);
    }

    /**
     * 构建DAG图
     * 以规则为节点、后继关系为边，利用guava graph构建dag
     */
    public MutableGraph<Long> buildDagGraph(List<RuleDto> ruleDtoList) {
        // Builds a directed graph over the rule ids. Duplicate ids become a single node.
        // Successors are comma-separated ids, and only those that name another rule in the list
        // become edges. A non-numeric part makes Long.parseLong throw NumberFormatException.
        MutableGraph<Long> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        //增加节点
        for (RuleDto ruleDto : ruleDtoList) {
            if (!graph.nodes().contains(ruleDto.getId())) {
                graph.addNode(ruleDto.getId());
            }
        }
        //增加边，忽略不在图中的后继和自身
        for (RuleDto ruleDto : ruleDtoList) {
            String successors = ruleDto.getSuccessors();
            if (StringUtils.isNotBlank(successors)) {
                String[] split = StringUtils.split(successors, ",");
                for (String su : split) {
                    long nodeId = Long.parseLong(su);
                    // The graph disallows self-loops, so putEdge from a rule to itself would
                    // throw; the check skips it instead.
                    if (graph.nodes().contains(nodeId) && !ruleDto.getId().equals(nodeId)) {
                        graph.putEdge(ruleDto.getId(), nodeId);
                    }
                }
            }
        }
        return graph;
    }

    /**
     * A request with no view map gets the dataset's views and leaves analysis view alone. Any
     * request with its own view map has each key cut at the first "_", e.g. "Entity_1" becomes
     * "Entity", and turns analysis view on for the shared options. If two keys share a prefix,
     * whichever the HashMap iterates last wins.
     */
    private void dealSpecialViewMap(List<QueryRequest> requests, IModelCacheHelper modelCache, Options options) {
        for (QueryRequest request : requests) {
            Map<String, Long> viewMap = request.getViewMap();
            if (MapUtils.isEmpty(viewMap)) {
                request.setViewMap(modelCache.getViewsByDataSet(request.getDatasetId()));
                continue;
            }
            Map<String, Long> newViewMap = new HashMap<>(16);
            for (Map.Entry<String, Long> entry : viewMap.entrySet()) {
                String key = entry.getKey();
                if (key.contains("_")) {
                    String[] s = key.split("_");
                    newViewMap.put(s[0], entry.getValue());
                } else {
                    newViewMap.put(key, entry.getValue());
                }
            }
            request.setViewMap(newViewMap);
            options.setAnalysisView(true);
        }
    }

    /**
     * Returns a copy of the request limited to metrics whose data type is numeric (isMoney true)
     * or non-numeric (false), or null when none match. BeanUtils copies the properties as a
     * shallow copy. A new member-info map is then built so that replacing the Metric entry leaves
     * the original request untouched, though the other dimensions' sets are still shared. A copy
     * failure is logged and raised as KDBizException.
     */
    private QueryRequest copyMoneyRequest(IModelCacheHelper modelCache, QueryRequest request, boolean isMoney) {
        Map<String, Set<String>> queryInfo = request.getMemberInfo();
        Set<String> metricNumbers = queryInfo.get(SysDimensionEnum.Metric.getNumber());

        Dimension metricDimension = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
        Set<String> filterSet;
        if (isMoney) {
            filterSet = metricNumbers.stream().filter(metricNumber -> MetricDataTypeEnum.isNumber(metricDimension.getMember(metricNumber).getDatatype())).collect(Collectors.toSet());
        } else {
            filterSet = metricNumbers.stream().filter(metricNumber -> !MetricDataTypeEnum.isNumber(metricDimension.getMember(metricNumber).getDatatype())).collect(Collectors.toSet());
        }
        if (CollectionUtils.isEmpty(filterSet)) {
            return null;
        }
        QueryRequest queryRequest = new QueryRequest();
        try {
            BeanUtils.copyProperties(queryRequest, request);
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("copy error.", "", ""));
        }
        Map<String, Set<String>> newMemberInfo = Maps.newHashMapWithExpectedSize(request.getMemberInfo().size());
        request.getMemberInfo().forEach(newMemberInfo::put);
        newMemberInfo.put(SysDimensionEnum.Metric.getNumber(), filterSet);
        queryRequest.setMemberInfo(newMemberInfo);
        return queryRequest;
    }



    /**
     * 保存数据
     *
     * @param ruleTemplateInfo 规则模板信息
     * @param request          保存请求
     */
    public List<BGCell> reportSave(RuleTemplateInfo ruleTemplateInfo, SaveRequest request) {
        log.info(StrUtils.format("reportSave,reportId: {},requests: {}", ruleTemplateInfo.getTemplateId(), request.toString()));
        Stats stats = new Stats("reportSave");

        Stats.StatItem doSave = stats.createStatItem("do Save");
        SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
        List<BGCell> changedCells = saveBizTemplate.doService(request);
        doSave.close();

        Stats.StatItem executeRuleChain = stats.createStatItem("do executeRuleChain");
        if (!changedCells.isEmpty()) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "RuleExecutionService",
                    "executeRuleChain", new Object[]{ruleTemplateInfo, request.getDatasetId(), ruleTemplateInfo.getModelId(),
                            changedCells, RuleExecuteTypeEnum.REFRESH.getType()});
        }
        executeRuleChain.close();
        log.info(stats.toString("budget-olap-query:"));
        return changedCells;
    }

    /**
     * Maps each queried dimension to its leaf members, keeping input order. For example, Account
     * {A (parent), A1 (leaf)} gives {A1}. It returns null as soon as a dimension has no leaf
     * member, such as Entity {E (parent)}, so leaf rules only run when every dimension has a leaf.
     * A member missing from the cache is passed to memberNotExist. If that call returns, the
     * member is simply left out.
     */
    private Map<String, Set<String>> getLeafMap(QueryRequest request, IModelCacheHelper modelCache) {
        Map<String, Set<String>> leafMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Long> viewMap = request.getViewMap();
        Map<String, Set<String>> queryInfo = request.getMemberInfo();
        for (Map.Entry<String, Set<String>> entry : queryInfo.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> leafMemberNumbers = new LinkedHashSet<>();
            for (String memberNumber : entry.getValue()) {
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber);
                if (member == null) {
                    MemberServiceHelper.memberNotExist(dimNumber, memberNumber, viewMap.get(dimNumber));
                }
                if (member != null && member.isLeaf()) {
                    leafMemberNumbers.add(memberNumber);
                }
            }
            if (leafMemberNumbers.isEmpty()) {
                return null;
            }
            leafMap.put(dimNumber, leafMemberNumbers);
        }
        return leafMap;
    }

}
