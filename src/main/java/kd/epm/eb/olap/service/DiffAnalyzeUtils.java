/*
 * Turns a difference-analysis drill request into OLAP query requests, then folds the returned
 * cells into one value array for each row/column member combination. getQueryRequest runs first:
 * it gathers the members each dimension needs, spreads column members over the data rows, and adds
 * a narrowed request for each data row that names its own dimension views. It also widens the
 * period members by each row's period lead, and returns the parsed leads and cacheMap that calc
 * and calcNew take as parameters. Both calc methods look up cells by member keys whose members
 * start at slot 1 in dataset dimension order. They evaluate custom rows through IAnalyseExpr, then
 * run difference, ratio and custom formulas with FormulaEngine on values keyed by row index.
 * Default formulas are written back onto the request's rows, and calc also adds members to the
 * request's dimension objects, so the request is changed by these calls.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.service.request.DrillQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 差异分析工具：构建查询请求并计算数据行、差异行、比率行和自定义行
 */
public class DiffAnalyzeUtils {

    private final static Log log = LogFactory.getLog(DiffAnalyzeUtils.class);

    /**
     * Default difference formula, filled with the indexes of the first and second data rows; rows
     * "a" and "b" give "=a-b".
     */
    private static final String DEF_DIFF_EXPR = "=%s-%s";

    /**
     * Default ratio formula; the second index is used twice, so rows "a" and "b" give "=(a-b)/b",
     * the change relative to the second row.
     */
    private static final String DEF_RATIO_EXPR = "=(%s-%s)/%s" ;

    /**
     * Builds the member sets for every dataset dimension, adds the members named by data rows,
     * custom rows and extended metas, and creates one base request plus one request per data row
     * with its own views. Period sets are then widened by every lead and filtered to periods that
     * exist in the model.
     */
    public static DiffAnalyzeParam getQueryRequest(DrillQueryRequest request){
        Long modelId = request.getModelId();
        //载入模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(request.getDatasetId());
        // A view map on the request replaces the dataset's default views; this map is what per-row
        // views are compared against below.
        Map<String, Long> baseViewMap = request.getViewMap() == null ? modelCache.getViewsByDataSet(request.getDatasetId()) : request.getViewMap();

        // Maps each requested dimension number to its member numbers; see getMemberInfo for which
        // list wins when a number repeats.
        Map<String, Set<String>> memberInfo = getMemberInfo(request.getRowDims(), request.getColDims(), request.getCommDims());

        Map<String, Set<String>> newMemberInfo = Maps.newHashMapWithExpectedSize(dimensionList.size());

        List<kd.epm.eb.common.model.Dimension> colDims = request.getColDims();
        List<kd.epm.eb.common.model.Dimension> commDims = request.getCommDims();
        Set<String> commDimNums = commDims.stream()
                .map(kd.epm.eb.common.model.Dimension::getNumber)
                .collect(Collectors.toSet());

        // Holds the single member chosen for each common dimension that no data row pins;
        // getExtMetas receives it to resolve members for the rows.
        Map<String, String> commMemberMap = Maps.newHashMapWithExpectedSize(commDims.size());
        List<IDataRow> dataRows = request.getDataRows();
        //数据行的数据行维度
        Set<String> dataRowDims = dataRows.stream()
                .filter(dataRow -> DataRowEnum.DATA == dataRow.getDataRowType())
                .map(dataRow -> dataRow.getMetas().keySet())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        for(Dimension dimension : dimensionList){
            Set<String> memSet = memberInfo.get(dimension.getNumber());
            String dimNumber = dimension.getNumber();
            if(commDimNums.contains(dimNumber)){
                //公共维，只处理一个成员
                //在数据行的公共维度中不存在的维度，将此默认成员加入到查询的成员
                if(!dataRowDims.contains(dimNumber)){
                    newMemberInfo.put(dimNumber, memSet);
                    // Takes the first member in the set's iteration order; with a HashSet that
                    // order is unspecified, so a common dimension is expected to carry exactly one
                    // member.
                    commMemberMap.put(dimNumber, memSet.iterator().next());
                }
                continue;
            }
            // Non-common dimensions keep their full member set; a dataset dimension absent from
            // every request list gets a null entry here, which the computeIfAbsent calls below
            // treat as absent.
            newMemberInfo.put(dimNumber, memSet);
        }

        //计算行

        Map<String, IDataRow> dataRowMap = dataRows.stream().collect(Collectors.toMap(IDataRow::getIndex, v -> v));
        //将列维度分给数据行

        for(kd.epm.eb.common.model.Dimension dim : colDims){
            int memberCount = dim.getMembers().size();
            for(int i = 0; i < memberCount; i++){
                // Deals column members out round robin; with three members and two data rows,
                // members 0 and 2 go to row 0 and member 1 to row 1.
                int mod = i % dataRows.size();
                dataRows.get(mod).addCalcMetas(dim.getNumber(), dim.getMembers().get(i).getNumber());
            }
        }

        for(IDataRow calcRow : dataRows){
            // A custom row that references another row inherits that row's metas as calc metas,
            // but its own calc metas win for the same dimension.
            if(DataRowEnum.CUSTOM == calcRow.getDataRowType() && null != calcRow.getRefIndex()){
                IDataRow dataRow = dataRowMap.get(calcRow.getRefIndex().trim());
                if(dataRow != null){
                    for(Map.Entry<String, String> entry : dataRow.getMetas().entrySet()){
                        if(!calcRow.getCalcMetas().containsKey(entry.getKey()))
                            calcRow.addCalcMetas(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        //将数据行成员加入查询成员
        int rowCount = dataRows.size();
        for(int i = 0; i < rowCount; i++){
            IDataRow dataRow = dataRows.get(i);
            //数据行成员维度处理
            for(Map.Entry<String, String> entry : dataRow.getMetas().entrySet()){
                // A missing view id converts to 0, which stands for "no view given" in the check
                // below.
                Long baseViewId = baseViewMap != null ? IDUtils.toLong(baseViewMap.get(entry.getKey())) : 0L;
                Long dataRowViewId = dataRow.getDimensionViews() != null ? IDUtils.toLong(dataRow.getDimensionViews().get(entry.getKey())) : 0L;
                // Only members in the model's view (same view as the base, or none given) join the
                // base query; rows with a different view are served by their own request built
                // further down.
                if(IDUtils.equals(baseViewId, dataRowViewId) || dataRowViewId == 0L){
                    //使用模型的视图
                    if(dimensionMap.containsKey(entry.getKey())){
                        newMemberInfo
                                .computeIfAbsent(entry.getKey(), v -> new HashSet<>(16))
                                .add(entry.getValue());
                    }
                }
            }

            // Extra members a row needs beyond its metas, resolved with the model cache, the row
            // index map and the chosen common members.
            Map<String, Set<String>> extMetas = dataRow.getExtMetas(modelCache, dataRowMap, commMemberMap);
            if(extMetas != null && !extMetas.isEmpty()){
                for(Map.Entry<String, Set<String>> entry : extMetas.entrySet()){
                    Long baseViewId = baseViewMap != null ? IDUtils.toLong(baseViewMap.get(entry.getKey())) : 0L;
                    Long dataRowViewId = dataRow.getDimensionViews() != null ? IDUtils.toLong(dataRow.getDimensionViews().get(entry.getKey())) : 0L;
                    if(IDUtils.equals(baseViewId, dataRowViewId) || dataRowViewId == 0L){
                        //使用模型的视图
                        if(dimensionMap.containsKey(entry.getKey())){
                            newMemberInfo
                                    .computeIfAbsent(entry.getKey(), v -> new HashSet<>(16))
                                    .addAll(entry.getValue());
                        }
                    }
                }
            }
        }


        List<QueryRequest> queryRequests = new ArrayList<>(16);

        //数据行没有特殊指定视图时的查询
        QueryRequest baseQueryRequest = new QueryRequest(modelId, request.getDatasetId(), newMemberInfo);
        baseQueryRequest.setViewMap(request.getViewMap());
        queryRequests.add(baseQueryRequest);

        for(IDataRow dataRow : dataRows){
            // Only DATA rows with at least one dimension view and at least one meta get a
            // dedicated request.
            if(dataRow.getDataRowType() != DataRowEnum.DATA ||
                    (dataRow.getDimensionViews() == null || dataRow.getDimensionViews().isEmpty()) || dataRow.getMetas().isEmpty())
                continue;
            Map<String, Set<String>> subMemberInfo = Maps.newHashMapWithExpectedSize(newMemberInfo.size());
            // Copies each member set, so narrowing this row's dimensions below leaves the base
            // request's sets untouched.
            newMemberInfo.forEach((k, v) -> subMemberInfo.put(k, Sets.newHashSet(v)));
            //复制指定的视图
            Map<String, Long> viewMap = Maps.newHashMapWithExpectedSize(baseViewMap.size());
            baseViewMap.forEach(viewMap::put);

            for(Map.Entry<String, Long> entry : dataRow.getDimensionViews().entrySet()){
                // Null or zero views in the row are ignored and keep the base view for that
                // dimension.
                if(null != entry.getValue() && entry.getValue() != 0){
                    viewMap.put(entry.getKey(), entry.getValue());
                }
            }
            for(Dimension dimension: dimensionList){
                String memberNumber = dataRow.getMetas().get(dimension.getNumber());
                if(StringUtils.isNotEmpty(memberNumber)){
                    // Each dimension the row fixes is narrowed to that single member; the other
                    // dimensions keep the full base members.
                    subMemberInfo.put(dimension.getNumber(), Sets.newHashSet(memberNumber));
                }
            }

            QueryRequest queryRequest = new QueryRequest(modelId, request.getDatasetId(), subMemberInfo);
            queryRequest.setViewMap(viewMap);
            queryRequests.add(queryRequest);
        }

        //期间偏移
        PeriodLeadUtils.PeriodLead lead = null;
        Map<String, PeriodLeadUtils.PeriodLead> leads = Maps.newHashMapWithExpectedSize(32);
        // Parses each row's lead once per distinct expression; an expression that does not parse
        // aborts the whole build with a business exception.
        for(IDataRow row : dataRows){
            if(StringUtils.isNotEmpty(row.getLead())){
                lead = PeriodLeadUtils.parse(row.getLead());
                if(lead != null){
                    leads.put(row.getLead(), lead);
                }else{
                    throw new KDBizException(ResManager.loadKDString("错误的期间偏移表达式", "DrillUtils_0", "epm-eb-olap"));
                }
            }
        }
        // Cache handed to PeriodLeadUtils.get and returned with the result, so calc and calcNew
        // reuse the same map for the same shifts.
        Map<String, String> cacheMap = new LinkedHashMap<>();
        if(!leads.isEmpty()){
            for (QueryRequest queryRequest : queryRequests){
                // This is the live set held in the request's member info, so clearing and
                // refilling it below changes the request in place.
                Set<String> periodNumbers = queryRequest.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
                // Ordered copy that keeps the original periods and gains every shifted period; for
                // example, "P1" with one lead adds the period that lead maps "P1" to.
                Set<String> newPeriodNumbers = new LinkedHashSet<>(periodNumbers);
                for(PeriodLeadUtils.PeriodLead periodLead : leads.values()){
                    for(String number : periodNumbers){
                        String periodNumber = PeriodLeadUtils.get(number, periodLead, cacheMap);
                        if(periodNumber != null){
                            // A shift that PeriodLeadUtils cannot resolve returns null and adds
                            // nothing.
                            newPeriodNumbers.add(periodNumber);
                        }
                    }
                }
                //检查期间是否存在
                QFBuilder builder = new QFBuilder();
                builder.add(new QFilter("model", "=", modelId));
                builder.add(new QFilter("number", "in", newPeriodNumbers));
                // Loads the budget period members of this model whose numbers are in the widened
                // set, so shifted periods that do not exist are dropped.
                Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id, number", builder.toArray());
                if(periods != null){
                    // When the load returns null, the original set is left as it was and no
                    // shifted periods are queried.
                    periodNumbers.clear();
                    for(DynamicObject period : periods.values()){
                        periodNumbers.add(period.getString("number"));
                    }
                }
            }

        }
        // If some dataset dimension never got a member set, the base request cannot address full
        // cells and is removed; only the per-row requests remain.
        if(baseQueryRequest.getMemberInfo().size() < dimensionList.size()){
            queryRequests.remove(0);
        }
        return new DiffAnalyzeParam(leads, cacheMap, queryRequests);
    }

    /**
     * Builds dimension number to member-number set, writing common, then row, then column
     * dimensions, so for a repeated number the column members overwrite the others.
     */
    private static Map<String, Set<String>> getMemberInfo(List<kd.epm.eb.common.model.Dimension> rowDims,
                                                          List<kd.epm.eb.common.model.Dimension> colDims,
                                                          List<kd.epm.eb.common.model.Dimension> commDims){
        Map<String, Set<String>> memberInfo = new HashMap<>(16);
        for(kd.epm.eb.common.model.Dimension commDim : commDims){
            memberInfo.put(commDim.getNumber(), commDim.getMembers().stream().map(Member::getNumber).collect(Collectors.toSet()));
        }
        for(kd.epm.eb.common.model.Dimension rowDim : rowDims){
            memberInfo.put(rowDim.getNumber(), rowDim.getMembers().stream().map(Member::getNumber).collect(Collectors.toSet()));
        }
        for(kd.epm.eb.common.model.Dimension colDim : colDims){
            memberInfo.put(colDim.getNumber(), colDim.getMembers().stream().map(Member::getNumber).collect(Collectors.toSet()));
        }
        return memberInfo;
    }

    /**
     * Evaluates every data row for each member combination built from the request's dimensions,
     * then runs the row formulas, and keys the values by row and column members only. Cells are
     * matched by member key, and leads shift the period slot before lookup.
     */
    public static Map<MembersKey, Object[]> calc(DrillQueryRequest request, List<BGCell> bgCells,
                                                 Map<String, PeriodLeadUtils.PeriodLead> leads, Map<String, String> cacheMap){
        Map<MembersKey, Object[]> result = Maps.newLinkedHashMap();
        //载入模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());

        // Row index to formula text, filled only for non-data rows; used with expressionMap below
        // so each distinct script is parsed once.
        Map<String, String> expressions = Maps.newHashMapWithExpectedSize(request.getDataRows().size());
        String script = null;
        Expr expr = null;
        //默认处理只有两行的情况
        IDataRow one = null, two = null;
        int dataRowSize = 0;
        for(IDataRow row : request.getDataRows()){
            // Counts the DATA rows and remembers the first two in request order; default formulas
            // are written only when there are exactly two.
            if(DataRowEnum.DATA.getIndex() == row.getDataRowType().getIndex()){
                dataRowSize++;
                if(one == null){
                    one = row;
                }else if(two == null){
                    two = row;
                }
            }
        }
        for(IDataRow row : request.getDataRows()){
            if(DataRowEnum.DATA.getIndex() == row.getDataRowType().getIndex()){
                continue;
            }else{
                //非数据行，且没有公式的
                if(StringUtils.isEmpty(row.getExpression())){
                    if(dataRowSize == 2){
                        if (DataRowEnum.DIFF.getIndex() == row.getDataRowType().getIndex()){
                            if (one != null && two != null){
                                // Writes the default onto the row itself, so later calls see an
                                // explicit expression and keep it.
                                row.setExpression(String.format(DEF_DIFF_EXPR, one.getIndex(), two.getIndex()));
                            }
                        }else if (DataRowEnum.RATIO.getIndex() == row.getDataRowType().getIndex()){
                            if (one != null && two != null){
                                row.setExpression(String.format(DEF_RATIO_EXPR, one.getIndex(), two.getIndex(), two.getIndex()));
                            }
                        }

                    }
                }
            }
            // Rows that already hold a list of expressions are left to their own evaluation and
            // are not run through FormulaEngine here.
            if(StringUtils.isNotEmpty(row.getExpression()) && row.getExpressions().isEmpty()){
                expressions.put(row.getIndex(), row.getExpression());
            }
        }

        Map<MembersKey, IKDCell> membersKeys = Maps.newHashMapWithExpectedSize(bgCells.size());

        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
        for(BGCell bgCell : bgCells){
            // Every returned cell is indexed by its full member key in dataset dimension order for
            // the lookups below.
            Object[] memberKey = bgCell.getMemberKey(dimensionList);
            membersKeys.put(new MembersKey(memberKey), AlgoCalcUtils.toKDCell(bgCell));
        }

        List<kd.epm.eb.common.model.Dimension> dimensions = new LinkedList<>();
        // dimKeys holds only row then column dimensions and fixes the order of the result key;
        // dimensions additionally receives common dimensions not already present.
        List<kd.epm.eb.common.model.Dimension> dimKeys = new LinkedList<>();
        Set<String> dimNumbers = new HashSet<>(request.getCommDims().size());
        dimensions.addAll(request.getRowDims());
        dimensions.addAll(request.getColDims());
        dimNumbers.addAll(dimensions.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet()));
        dimKeys.addAll(dimensions);
        for(kd.epm.eb.common.model.Dimension commDim : request.getCommDims()){
            if(dimNumbers.add(commDim.getNumber())){
                dimensions.add(commDim);
            }
        }
        Map<String, kd.epm.eb.common.model.Dimension> dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        for(kd.epm.eb.common.model.Dimension dimension : dimensions){
            dimensionMap.put(dimension.getNumber(), dimension);
        }

        for(IDataRow row : request.getDataRows()){
            for(Map.Entry<String, String> entry : row.getMetas().entrySet()){
                kd.epm.eb.common.model.Dimension dimension = dimensionMap.get(entry.getKey());
                if (dimension != null){
                    // Adds each row's fixed members and calc members to the request's dimension
                    // objects, so every member a row refers to takes part in the combinations.
                    dimension.add(new Member(null, entry.getValue(), entry.getValue()));
                }
            }

            for(Map.Entry<String, Set<String>> entry : row.getCalcMetas().entrySet()){
                kd.epm.eb.common.model.Dimension dimension = dimensionMap.get(entry.getKey());
                if (dimension != null){
                    for (String memberNumber : entry.getValue()){
                        dimension.add(new Member(null, memberNumber, memberNumber));
                    }
                }
            }
        }

        DimMembers dimMembers = new DimMembers();
        Map<String, Integer> dimIndexMap = Maps.newHashMapWithExpectedSize(dimensionList.size());
        for(int i = 0; i < dimensionList.size(); i++){
            Dimension dimInfo = dimensionList.get(i);
            // Each dataset dimension must appear among the request's row, column or common
            // dimensions, or dimensionMap.get returns null here; distinct removes members added
            // more than once above.
            dimMembers.addMembers(dimensionMap.get(dimInfo.getNumber()).getMembers().stream().map(Member::getNumber)
                    .distinct()
                    .collect(Collectors.toList()));
            dimIndexMap.put(dimInfo.getNumber(), i);
        }

        // Position of each row/column dimension in the dataset order, used to pick its member out
        // of a combination.
        int[] rcIndexes = new int[dimKeys.size()];
        int dimKeyCount = dimKeys.size();
        for(int i = 0; i < dimKeyCount; i++){
            rcIndexes[i] = dimIndexMap.get(dimKeys.get(i).getNumber());
        }

        // One extra slot, because key arrays leave slot 0 empty and start members at slot 1.
        int dkLength = dimKeys.size() + 1;
        // Requires the budget period dimension in the dataset; its slot in a key is periodIndex +
        // 1.
        int periodIndex = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());

        Map<String, Object> variableMap = new HashMap<>();
        Map<String, Object> valuesMap = Maps.newHashMapWithExpectedSize(request.getDataRows().size());
        Map<String, Expr> expressionMap = Maps.newLinkedHashMap();
        //遍历每个维度多个成员
        while(dimMembers.hasNext()) {
            //当前成员组合
            String[] members = dimMembers.next();
            //一行数据的结果
            valuesMap.clear();

            for (IDataRow row : request.getDataRows()){
                Object[] tmpKey = new Object[dimensionList.size() + 1];
                //向量每个维度的成员
                System.arraycopy(members, 0, tmpKey, 1, members.length);
                //加上数据行的成员
                if(!row.getMetas().isEmpty()){
                    for(Map.Entry<String, String> entry : row.getMetas().entrySet()){
                        // The row's own members override the combination for the dimensions it
                        // fixes.
                        tmpKey[dimIndexMap.get(entry.getKey()) + 1] = entry.getValue();
                    }
                }

                if(DataRowEnum.DATA.getIndex() == row.getDataRowType().getIndex()){
                    //数据行移动期间
                    if(StringUtils.isNotEmpty(row.getLead())){
                        PeriodLeadUtils.PeriodLead lead = leads.get(row.getLead());
                        if(lead != null){
                            // Moves the period slot by the row's lead before lookup; if the shift
                            // gives null, the unshifted period is used.
                            String periodNumber = PeriodLeadUtils.get((String) tmpKey[periodIndex + 1], lead, cacheMap);
                            if(periodNumber != null){
                                tmpKey[periodIndex + 1] = periodNumber;
                            }
                        }
                    }
                    IKDCell cell = membersKeys.get(new MembersKey(tmpKey));
                    if(cell != null){
                        // Decimal cells yield a decimal, others their string value; a missing cell
                        // leaves the row without a value.
                        Object value = cell.getValue().isDecimal() ? cell.getValue().getDecimal() : cell.getValue().getString();
                        if(value != null){
                            valuesMap.put(row.getIndex(), value);
                        }
                    }
                }else if(DataRowEnum.CUSTOM.getIndex() == row.getDataRowType().getIndex()){
                    MembersKey membersKey = new MembersKey(tmpKey);
                    // Custom rows compute their value from the cell index through their own
                    // expression object; a null result leaves no entry.
                    IAnalyseExpr analyseExpr = row.getExpr(membersKey, dimIndexMap);
                    if(analyseExpr != null){
                        Object value = analyseExpr.calc(membersKey, membersKeys, dimIndexMap);
                        if(value != null){
                            valuesMap.put(row.getIndex(), value);
                        }
                    }
                }
            }

            // Combinations where no data or custom row found a value produce no result entry.
            if(!valuesMap.isEmpty()){
                Object[] drillKey = new Object[dkLength];
                int rcCount = rcIndexes.length;
                for(int i = 0; i < rcCount; i++){
                    drillKey[i + 1] = members[rcIndexes[i]];
                }
                //处理公式值
                variableMap.clear();
                Object[] values = new Object[request.getDataRows().size()];
                int valueCount = request.getDataRows().size();
                for(int i = 0; i < valueCount; i++){
                    IDataRow row = request.getDataRows().get(i);
                    Object value = valuesMap.get(row.getIndex());
                    // Every row index is bound, with null for rows without a value, so formulas
                    // always find their variables.
                    variableMap.put(row.getIndex(), value);
                    values[i] = value;
                }
                //处理公式
                int formulaCount = request.getDataRows().size();
                for(int i = 0; i < formulaCount; i++){
                    IDataRow row = request.getDataRows().get(i);
                    if(DataRowEnum.DIFF.getIndex() == row.getDataRowType().getIndex() ||
                            DataRowEnum.RATIO.getIndex() == row.getDataRowType().getIndex() ||
                            DataRowEnum.CUSTOM.getIndex() == row.getDataRowType().getIndex()){
                        script = expressions.get(row.getIndex());
                        if(script != null){
                            // Parsed formulas are cached by script text and shared across
                            // combinations.
                            expr = expressionMap.get(script);
                            if(expr == null){
                                expr = FormulaEngine.parseFormula(script);
                                expressionMap.put(script, expr);
                            }
                            if(expr != null){
                                Object value;
                                try{
                                    value = FormulaEngine.execExcelFormula(expr, variableMap);
                                } catch (Throwable ex){
                                    log.error("drill-calc-error:", ex);
                                    log.error("drill-calc-exp:" + row.getExpression());
                                    if(ex instanceof ArithmeticException){
                                        value = null;
                                    }else if(ex instanceof FormulaException){
                                        value = null;
                                    }else{
                                        throw new KDBizException(ex.getMessage());
                                    }
                                }
                                // The formula result replaces the row's value even when it is
                                // null.
                                values[i] = value;
                            }
                        }
                    }
                }
                // Combinations that differ only in common dimensions give the same key, and the
                // later one replaces the earlier.
                result.put(new MembersKey(drillKey), values);
            }
        }
        return result;
    }

    /**
     * 计算
     * @param request 计算数据行
     * @param bgCells 模型数据
     * @param leads 期间偏移
     * @param cacheMap 期间偏移缓存
     * @return 按行列维成员汇总的各数据行的值
     */
    public static Map<MembersKey, Object[]> calcNew(DrillQueryRequest request, List<BGCell> bgCells,
                                                    Map<String, PeriodLeadUtils.PeriodLead> leads, Map<String, String> cacheMap){
        // Unlike calc, it walks the returned cells instead of member combinations, so only cells
        // that exist drive the result. Its result map is sized by the cell count.
        Map<MembersKey, Object[]> result = Maps.newLinkedHashMapWithExpectedSize(bgCells.size());
        //载入模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
        // Dimension positions come from the model cache for this dataset, not from the request's
        // dimensions.
        Map<String, Integer> dimIndexMap = modelCache.getDimIndexMap(request.getDatasetId(), false);
        //维序
        List<kd.epm.eb.common.model.Dimension> rowColDims = new LinkedList<>();
        rowColDims.addAll(request.getRowDims());
        rowColDims.addAll(request.getColDims());

        Map<MembersKey, IKDCell> membersKeys = Maps.newHashMapWithExpectedSize(bgCells.size());
        for(BGCell bgCell : bgCells){
            membersKeys.put(new MembersKey(bgCell.getMemberKey(dimensionList)), AlgoCalcUtils.toKDCell(bgCell));
        }

        Map<String, String> expressions = getExpression(request);
        Map<String, Expr> expressionMap = Maps.newLinkedHashMap();

        Map<String, Object> valuesMap = Maps.newHashMapWithExpectedSize(request.getDataRows().size());

        // Dataset dimensions plus slot 0, matching the keys built by getMemberKey.
        int memberKeyLength = dimensionList.size() + 1;
        int periodIndex = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        //遍历数据
        for (BGCell bgCell : bgCells){
            valuesMap.clear();
            //数据行处理
            for (IDataRow row : request.getDataRows()){
                if(DataRowEnum.DATA.getIndex() == row.getDataRowType().getIndex()){
                    //数据行移动期间
                    boolean hasNotLead = StringUtils.isEmpty(row.getLead()) || "0".equals(row.getLead());
                    // When the cell already has every member the row fixes, and no lead applies,
                    // the cell's own value is used; numbers become decimals and other values pass
                    // through.
                    if(MapUtils.contains(row.getMetas(), bgCell.getMemberMap()) && hasNotLead){
                        if(bgCell.getValue() instanceof Number){
                            valuesMap.put(row.getIndex(), ConvertUtils.toDecimal(bgCell.getValue()));
                        }else{
                            valuesMap.put(row.getIndex(), bgCell.getValue());
                        }
                    }else{
                        // Otherwise the row's members replace the cell's for its fixed dimensions,
                        // the period is shifted by the lead, and the matching cell is looked up.
                        Object[] memberKey = getMemberKey(bgCell, row, dimensionList, memberKeyLength);
                        if(!hasNotLead){
                            PeriodLeadUtils.PeriodLead lead = leads.get(row.getLead());
                            if(lead != null){
                                String periodNumber = PeriodLeadUtils.get((String) memberKey[periodIndex + 1], lead, cacheMap);
                                if(periodNumber != null){
                                    memberKey[periodIndex + 1] = periodNumber;
                                }
                            }
                        }
                        IKDCell cell = membersKeys.get(new MembersKey(memberKey));
                        // Only decimal cells count on this path; string values are ignored.
                        if(cell != null && cell.getValue().isDecimal()){
                            valuesMap.put(row.getIndex(), cell.getValue().getDecimal());
                        }
                    }
                }else if(DataRowEnum.CUSTOM.getIndex() == row.getDataRowType().getIndex()){
                    Object[] memberKey = getMemberKey(bgCell, row, dimensionList, memberKeyLength);
                    MembersKey membersKey = new MembersKey(memberKey);
                    IAnalyseExpr analyseExpr = row.getExpr(membersKey, dimIndexMap);
                    if(analyseExpr != null){
                        Object value = analyseExpr.calc(membersKey, membersKeys, dimIndexMap);
                        if(value != null){
                            valuesMap.put(row.getIndex(), value);
                        }
                    }
                }
            }

            if(valuesMap.isEmpty()){
                continue;
            }
            Object[] rowColKey = new Object[rowColDims.size() + 1];
            int rowColCount = rowColDims.size();
            for(int i = 0; i < rowColCount; i++){
                // Result key holds the cell's members for the row then column dimensions from slot
                // 1; slot 0 stays null.
                rowColKey[i + 1] = bgCell.getMemberMap().get(rowColDims.get(i).getNumber());
            }
            //矩阵
            Object[] values = new Object[request.getDataRows().size()];

            //处理数据行中直接的差异和结果
            int dataRowCount = request.getDataRows().size();
            for(int i = 0; i < dataRowCount; i++){
                IDataRow row = request.getDataRows().get(i);
                // DIFF and RATIO rows have no entry in valuesMap, so they start as null until
                // their formula runs.
                values[i] = valuesMap.get(row.getIndex());
                if(DataRowEnum.DIFF.getIndex() == row.getDataRowType().getIndex() ||
                        DataRowEnum.RATIO.getIndex() == row.getDataRowType().getIndex() ||
                        DataRowEnum.CUSTOM.getIndex() == row.getDataRowType().getIndex()){
                    String script = expressions.get(row.getIndex());
                    if(StringUtils.isNotEmpty(script)){
                        // computeIfAbsent does not store a null parse result, so a script that
                        // fails to parse is parsed again for the next cell.
                        Expr expr = expressionMap.computeIfAbsent(script, f -> FormulaEngine.parseFormula(script));
                        if(expr != null){
                            Object value;
                            try{
                                // Formulas see only rows that have a value; rows without a value
                                // are absent from the map rather than bound to null.
                                value = FormulaEngine.execExcelFormula(expr, valuesMap);
                            } catch (Throwable ex){
                                log.error("drill-calc-error:", ex);
                                log.error("drill-calc-exp:" + row.getExpression());
                                if(ex instanceof ArithmeticException){
                                    value = null;
                                }else if(ex instanceof FormulaException){
                                    value = null;
                                }else{
                                    throw new KDBizException(ex.getMessage());
                                }
                            }
                            // A null formula result keeps the value the row already had.
                            if(value != null){
                                values[i] = value;
                            }
                        }
                    }
                }
            }

            // Cells with the same row/column members merge into one array: existing nulls are
            // filled and existing values kept, so [10, null] followed by [null, 8] gives [10, 8].
            Object[] tmpValues = result.computeIfAbsent(new MembersKey(rowColKey), f -> values);
            if(tmpValues != values){
                int tmpCount = tmpValues.length;
                for(int i = 0; i < tmpCount; i++){
                    if(tmpValues[i] == null && values[i] != null) tmpValues[i] = values[i];
                }
            }
        }

        return result;
    }

    /**
     * Returns the cell's member key with the row's fixed members written over it; slot 0 is left
     * null and slots 1..n follow the given dimension order.
     */
    private static Object[] getMemberKey(BGCell cell, IDataRow row, List<Dimension> dimensions, int memberKeyLength){
        Object[] memberKey = new Object[memberKeyLength];
        //从第1个开始复制成员
        System.arraycopy(cell.getMemberKey(dimensions), 1, memberKey, 1, memberKey.length - 1);
        String memberNumber;
        int dimCount = dimensions.size();
        for(int i = 0; i < dimCount; i++){
            memberNumber = row.getMetas().get(dimensions.get(i).getNumber());
            // A dimension the row does not fix keeps the cell's member.
            if(memberNumber != null){
                memberKey[i + 1] = memberNumber;
            }
        }
        return memberKey;
    }

    /**
     * Writes default difference and ratio formulas onto rows that lack one when there are exactly
     * two DATA rows, then returns row index to formula for non-data rows with no expression list.
     */
    private static Map<String, String> getExpression(DrillQueryRequest request){
        //默认处理只有两行的情况
        IDataRow one = null, two = null;
        int dataRowSize = 0;
        Map<String, String> expressions = Maps.newHashMapWithExpectedSize(request.getDataRows().size());
        for(IDataRow row : request.getDataRows()){
            if(DataRowEnum.DATA.getIndex() == row.getDataRowType().getIndex()){
                dataRowSize++;
                if(one == null){
                    one = row;
                }else if(two == null){
                    two = row;
                }
            }
        }
        for(IDataRow row : request.getDataRows()){
            if(DataRowEnum.DATA.getIndex() == row.getDataRowType().getIndex()){
                continue;
            }else{
                //非数据行，且没有公式的
                if(StringUtils.isEmpty(row.getExpression()) && dataRowSize == 2){
                    if(one != null && two != null){
                        if (DataRowEnum.DIFF.getIndex() == row.getDataRowType().getIndex()){
                            row.setExpression(String.format(DEF_DIFF_EXPR, one.getIndex(), two.getIndex()));
                        }else if (DataRowEnum.RATIO.getIndex() == row.getDataRowType().getIndex()){
                            row.setExpression(String.format(DEF_RATIO_EXPR, one.getIndex(), two.getIndex(), two.getIndex()));
                        }
                    }
                }
            }
            // DATA rows were skipped above and never appear; a row whose expression list is not
            // empty is also excluded.
            if(StringUtils.isNotEmpty(row.getExpression()) && row.getExpressions().isEmpty()){
                expressions.put(row.getIndex(), row.getExpression());
            }
        }
        return expressions;
    }

}
