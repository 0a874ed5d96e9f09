/*
 * Builds a multi-query OLAP request for a drill view, then turns the returned cells into keyed
 * result rows with their formula rows evaluated. getQuery copies the row, column and context
 * dimensions into a base query and fills them with the members named by the data rows and their
 * extra metadata. It then adds one cloned query for each data row that has its own dimension
 * views, and appends lead-shifted budget periods to every query. calc indexes the returned cells,
 * walks the Cartesian product of members over the used dimensions, collects a value per data row
 * and evaluates difference, ratio and custom formulas. Both methods share the parsed leads and the
 * period cache, so calc shifts periods only for leads that getQuery parsed on the same instance.
 */
package kd.epm.eb.olap.impl.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IDrillQuery;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.metadata.OlapQuery;
import kd.epm.eb.olap.impl.query.KDQuery;

/**
 * 下钻工具类，处理下钻查询及结果计算
 */
public class DrillUtils {

    private static final Log log = LogFactory.getLog(DrillUtils.class);

    /**
     * Default formula for a difference row when there are exactly two data rows: the first data
     * row's index minus the second's.
     */
    private static final String DEF_DIFF_EXPR = "=%s-%s";
    /**
     * Default ratio formula: (first - second) / second, so data rows indexed A and B give
     * "=(A-B)/B".
     */
    private static final String DEF_RATIO_EXPR = "=(%s-%s)/%s";

    /**
     * Parsed period leads, keyed by the lead expression text. getQuery fills this map and calc
     * reads it, so calc applies no lead unless getQuery ran first on this instance.
     */
    private Map<String, PeriodLeadUtils.PeriodLead> leads = Maps.newHashMapWithExpectedSize(32);
    /**
     * Period lookup cache handed to PeriodLeadUtils.get; it lives for the lifetime of this
     * instance.
     */
    private Map<String, String> cacheMap = new LinkedHashMap<>();

    /**
     * Each call returns a new instance, so leads and cached periods are never shared between
     * drills.
     */
    public static DrillUtils get() {
        return new DrillUtils();
    }

    /**
     * 获取基于Drill的对多查询
     */
    public IOlapQuery getQuery(Long cubeId, IDrillQuery drillQuery) {
        // An empty query is returned when either argument is null.
        IOlapQuery olapQuery = new OlapQuery();
        if (cubeId == null || drillQuery == null) {
            return olapQuery;
        }
        olapQuery.setBusModelId(drillQuery.getBusModelId());
        olapQuery.setDatasetId(drillQuery.getDatasetId());
        olapQuery.setViews(drillQuery.getViews());

        //设置数据维度参与计算的维度
        olapQuery.setUseDimension(drillQuery.getUseDimension());

        //所有维度字典
        olapQuery.setDimensionMap(drillQuery.getDimensionMap());

        //第一个查询：基础查询+上下文单成员
        IKDQuery query = new KDQuery();

        //设置初始维度
        Map<String, Dimension> dimensionMap = Maps.newHashMapWithExpectedSize(olapQuery.getDimensionMap().size());
        // Member numbers already placed per dimension number; the linked set rejects duplicates,
        // so each member number is added at most once to a query dimension.
        Map<String, Set<String>> membersMap = Maps.newHashMapWithExpectedSize(olapQuery.getDimensionMap().size());
        Set<String> members = null;
        IKDQuery clone;
        Dimension dimCopy;
        Map<String, String> commMemberMap = null;
        //行维度
        for (Dimension dim : drillQuery.getRowDims()) {
            // A dimension number is registered once, and the first occurrence wins; a column
            // dimension with the same number as a row dimension is skipped.
            if (dimensionMap.containsKey(dim.getNumber())) {
                continue;
            }
            // It is the copy that goes into the base query and receives the members added further
            // down.
            dimCopy = dim.copy();
            dimensionMap.put(dim.getNumber(), dimCopy);
            query.addDimension(dimCopy);
        }
        //列维度
        for (Dimension dim : drillQuery.getColDims()) {
            if (dimensionMap.containsKey(dim.getNumber())) {
                continue;
            }
            dimCopy = dim.copy();
            dimensionMap.put(dim.getNumber(), dimCopy);
            query.addDimension(dimCopy);
        }

        // Numbers of the dimensions named by data-type rows; a context dimension among them starts
        // with no members, so the data rows supply its members.
        Set<String> dataRowDims = new HashSet<>();
        if (drillQuery.getDataRows() != null) {
            for (IDataRow dataRow : drillQuery.getDataRows()) {
                if (DataRowEnum.DATA == dataRow.getDataRowType()) {
                    dataRowDims.addAll(dataRow.getMetas().keySet());
                }
            }
        }

        //上下文单成员
        if (drillQuery.getCommDims() != null) {
            // Maps each context dimension to its first member number; getExtMetas receives this
            // map below.
            commMemberMap = Maps.newHashMapWithExpectedSize(drillQuery.getCommDims().size());
            for (Dimension dim : drillQuery.getCommDims()) {
                // A context dimension already present from rows or columns is not added again, but
                // its first member is still recorded at the next step.
                if (!dimensionMap.containsKey(dim.getNumber())) {
                    dimCopy = dim.copy();
                    if (dataRowDims.contains(dim.getNumber())) {
                        //数据列有维度，默认查询生成清理
                        dimCopy.getMembers().clear();
                    }
                    dimensionMap.put(dim.getNumber(), dimCopy);
                    query.addDimension(dimCopy);
                }
                if (dim.getMembers().size() > 0) {
                    commMemberMap.put(dim.getNumber(), dim.getMembers().get(0).getNumber());
                }
            }
        }

        //数据行及公式行
        if (drillQuery.getDataRows() != null) {
            //提取数据行索引数据集
            Map<String, IDataRow> dataRowMap = drillQuery.getDataRows().stream().collect(Collectors.toMap(IDataRow::getIndex, r -> r));

            //将列维度添加到数据行中备查
            for (Dimension dim : drillQuery.getColDims()) {
                // Column members are spread round-robin over the data rows: with three members and
                // two rows, members 0 and 2 go to row 0 and member 1 goes to row 1.
                int memberCount = dim.getMembers().size();
                for (int i = 0; i < memberCount; i++) {
                    int mod = i % drillQuery.getDataRows().size();
                    drillQuery.getDataRows().get(mod).addCalcMetas(dim.getNumber(), dim.getMembers().get(i).getNumber());
                }
            }
            //利用行绑定数据行处理自定义公式行
            for (IDataRow calcRow : drillQuery.getDataRows()) {
                // A custom row that refers to another row by index (trimmed) inherits that row's
                // metas as calc metas, except for dimensions it already sets itself.
                if (DataRowEnum.CUSTOM == calcRow.getDataRowType() && calcRow.getRefIndex() != null) {
                    IDataRow dataRow = dataRowMap.get(calcRow.getRefIndex().trim());
                    if (dataRow != null) {
                        for (Map.Entry<String, String> entry : dataRow.getMetas().entrySet()) {
                            if (!calcRow.getCalcMetas().containsKey(entry.getKey())) {
                                calcRow.addCalcMetas(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            }

            int rowCount = drillQuery.getDataRows().size();
            IDataRow dataRow;
            for (int i = 0; i < rowCount; i++) {
                dataRow = drillQuery.getDataRows().get(i);
                for (Map.Entry<String, String> entry : dataRow.getMetas().entrySet()) {
                    // A missing views map counts as view 0 on either side.
                    Long baseViewId = drillQuery.getViews() != null ? IDUtils.toLong(drillQuery.getViews().get(entry.getKey())) : 0L;
                    Long dataRowViewId = dataRow.getDimensionViews() != null ? IDUtils.toLong(dataRow.getDimensionViews().get(entry.getKey())) : 0L;
                    // A row's member joins the base query only when the row uses the base view for
                    // that dimension or sets no view (0). For example, base view 5 and row view 7
                    // skip it here; the row's own cloned query below carries it.
                    if (IDUtils.equals(baseViewId, dataRowViewId) || dataRowViewId == 0L) {
                        members = membersMap.computeIfAbsent(entry.getKey(), k -> Sets.newLinkedHashSet());
                        // The member is added to the query dimension only the first time its
                        // number is seen, and only when that dimension is part of the query.
                        if (members.add(entry.getValue())) {
                            if (dimensionMap.containsKey(entry.getKey())) {
                                dimensionMap.get(entry.getKey()).add(new Member(null, entry.getValue(), entry.getValue()));
                            }
                        }
                    }
                }
                // Extra members derived for the row from the model cache, the row index map and
                // the context members pass through the same view check.
                Map<String, Set<String>> extMetas = dataRow.getExtMetas(drillQuery.getModelCacheHelper(), dataRowMap, commMemberMap);
                if (extMetas != null && !extMetas.isEmpty()) {
                    for (Map.Entry<String, Set<String>> entry : extMetas.entrySet()) {
                        Long baseViewId = drillQuery.getViews() != null ? IDUtils.toLong(drillQuery.getViews().get(entry.getKey())) : 0L;
                        Long dataRowViewId = dataRow.getDimensionViews() != null ? IDUtils.toLong(dataRow.getDimensionViews().get(entry.getKey())) : 0L;
                        if (IDUtils.equals(baseViewId, dataRowViewId) || dataRowViewId == 0L) {
                            members = membersMap.computeIfAbsent(entry.getKey(), k -> Sets.newLinkedHashSet());
                            if (dimensionMap.containsKey(entry.getKey())) {
                                Dimension dim = dimensionMap.get(entry.getKey());
                                for (String memberNum : entry.getValue()) {
                                    if (members.add(memberNum)) {
                                        dim.add(new Member(null, memberNum, memberNum));
                                    }
                                }
                            }

                        }

                    }
                }
            }
        }
        // The base query is added first, so it sits at index 0 and the per-row clones follow in
        // data row order.
        olapQuery.addQuery(query);
        if (drillQuery.getDataRows() != null) {
            for (IDataRow dataRow : drillQuery.getDataRows()) {
                //第二批次查询，数据行维度视图组装
                if (dataRow.getDataRowType() == DataRowEnum.DATA) {
                    // A data row gets its own query only when it has dimension views and at least
                    // one meta.
                    if (dataRow.getDimensionViews() != null && !dataRow.getDimensionViews().isEmpty() && !dataRow.getMetas().isEmpty()) {

                        // The clone carries the row index as its id. Its non-zero views are
                        // registered under "dimension_rowIndex" keys; for example, dimension D on
                        // row r1 gives "D_r1".
                        clone = query.copy();
                        clone.setId(dataRow.getIndex());
                        for (Map.Entry<String, Long> entry : dataRow.getDimensionViews().entrySet()) {
                            if (entry.getValue() != null && entry.getValue() != 0L) {
                                olapQuery.addView(entry.getKey() + "_" + dataRow.getIndex(), entry.getValue());
                            }
                        }
                        // Dimensions the row pins are narrowed to that single member; all other
                        // dimensions keep the base query's members.
                        for (Dimension dimension : clone.getDimension()) {
                            String memberNumber = dataRow.getMetas().get(dimension.getNumber());
                            if (StringUtils.isNotEmpty(memberNumber)) {
                                dimension.clearMember();
                                dimension.add(new Member(null, memberNumber, memberNumber));
                            }
                        }
                        olapQuery.addQuery(clone);
                    }
                }
            }
        }
        //期间偏移：为各查询补充偏移后的期间成员
        PeriodLeadUtils.PeriodLead lead = null;
        if (drillQuery.getDataRows() != null) {
            for (IDataRow row : drillQuery.getDataRows()) {
                // Each distinct lead expression is parsed once. An expression that does not parse
                // aborts the whole query with a business exception.
                if (StringUtils.isNotEmpty(row.getLead())) {
                    lead = PeriodLeadUtils.parse(row.getLead());
                    if (lead != null) {
                        leads.put(row.getLead(), lead);
                    } else {
                        throw new KDBizException(ResManager.loadKDString("错误的期间偏移表达式", "DrillUtils_0", "epm-eb-olap", new Object[0]));
                    }
                }
            }
        }
        if (!leads.isEmpty()) {
            // Declared outside the query loop, so its value carries over from one query to the
            // next.
            Dimension periodDim = null;
            int queryCount = olapQuery.getQueries().size();
            int dimCount;
            Set<String> periodNumbers;
            // For each query, the budget period dimension is found, each of its members is shifted
            // by every parsed lead, and the shifted periods that exist for this cube are appended.
            for (int i = 0; i < queryCount; i++) {
                query = olapQuery.getQueries().get(i);
                dimCount = query.getDimension().size();
                for (int j = 0; j < dimCount; j++) {
                    Dimension dimension = query.getDimension().get(j);
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                        periodDim = dimension;
                        break;
                    }
                }
                periodNumbers = new LinkedHashSet<>();
                if (periodDim != null) {
                    for (PeriodLeadUtils.PeriodLead periodLead : leads.values()) {
                        for (Member member : periodDim.getMembers()) {
                            // A period that has no shifted counterpart returns null and is
                            // skipped.
                            String periodNumber = PeriodLeadUtils.get(member.getNumber(), periodLead, cacheMap);
                            if (periodNumber != null) {
                                periodNumbers.add(periodNumber);
                            }
                        }
                    }
                    // The shifted numbers are checked against the budget period members of this
                    // model, loaded through the cache, so only existing periods are added.
                    QFBuilder builder = new QFBuilder();
                    builder.add(new QFilter("model", "=", cubeId));
                    builder.add(new QFilter("number", "in", periodNumbers));
                    Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id, number", builder.toArray());
                    if (periods != null) {
                        for (DynamicObject period : periods.values()) {
                            periodDim.add(new Member(null, period.getString("number"), period.getString("number")));
                        }
                    }
                }
            }

        }
        return olapQuery;
    }

    /**
     * 计算、格式化结果
     */
    public Map<MembersKey, Object[]> calc(IKDOlapRequest request, IKDQueryView view) {

        // A linked map keeps results in the order their member combinations are produced.
        Map<MembersKey, Object[]> result = Maps.newLinkedHashMap();
        // Null inputs or a view with no cells give an empty result.
        if (request == null || view == null || view.getCells().isEmpty()) {
            return result;
        }
        IDrillQuery drillQuery = request.getDrillQuery();

        // Formula scripts keyed by row index, holding only rows that have an expression and no
        // sub-expressions.
        Map<String, String> expressions = Maps.newHashMapWithExpectedSize(drillQuery.getDataRows().size());
        String script = null;
        Expr expr = null;

        IDataRow one = null, two = null;
        int dataRowSize = 0;
        //补充公式行默认公式
        for (IDataRow row : drillQuery.getDataRows()) {
            if (DataRowEnum.DATA.getIndex() == row.getDataRowType().getIndex()) {
                dataRowSize++;
                if (one == null) {
                    one = row;
                } else if (two == null) {
                    two = row;
                }
            }
        }
        for (IDataRow row : drillQuery.getDataRows()) {
            if (DataRowEnum.DATA.getIndex() == row.getDataRowType().getIndex()) {
                continue;
            }
            // Default formulas apply only to rows with no expression, and only when there are
            // exactly two data rows. For example, data rows "A" and "B" give a ratio row
            // "=(A-B)/B".
            if (StringUtils.isEmpty(row.getExpression()) && dataRowSize == 2) {
                if (DataRowEnum.DIFF.getIndex() == row.getDataRowType().getIndex()) {
                    if (one != null && two != null) {
                        row.setExpression(String.format(DEF_DIFF_EXPR, one.getIndex(), two.getIndex()));
                    }
                } else if (DataRowEnum.RATIO.getIndex() == row.getDataRowType().getIndex()) {
                    if (one != null && two != null) {
                        row.setExpression(String.format(DEF_RATIO_EXPR, one.getIndex(), two.getIndex(), two.getIndex()));
                    }
                }
            }
            // Rows whose getExpressions is not empty stay out of this map, so the formula loop
            // below skips them.
            if (StringUtils.isNotEmpty(row.getExpression()) && row.getExpressions().isEmpty()) {
                expressions.put(row.getIndex(), row.getExpression());
            }
        }

        Map<MembersKey, IKDCell> membersKeys = Maps.newHashMapWithExpectedSize(view.getCells().size());
        Object[] key = null, tmpKey = null;
        IKDCell cell = null;

        // Keys have a leading slot left null, followed by one slot per used dimension. Cell keys
        // and lookup keys share this layout, so equal members give equal MembersKey values; with
        // three used dimensions the key length is 4.
        int dimSize = request.getDrillQuery().getUseDimension().length, keyLength = request.getDrillQuery().getUseDimension().length + 1;
        //所有参数单元格数据
        for (IKDCell viewCell : view.getCells()) {
            key = new Object[keyLength];
            // Copies the first dimSize member numbers of the cell's meta into slots 1 to dimSize.
            System.arraycopy(viewCell.getMeta().getNumber(), 0, key, 1, dimSize);
            membersKeys.put(new MembersKey(key), viewCell);
        }


        // dimensions holds row, column and then new context dimensions; dimKeys holds only row and
        // column dimensions, which form the drill key.
        List<Dimension> dimensions = new LinkedList<>(), dimKeys = new LinkedList<>();

        Set<String> dimNumbers = new HashSet<>(drillQuery.getCommDims().size());

        dimensions.addAll(drillQuery.getRowDims());
        dimensions.addAll(drillQuery.getColDims());

        // Seeding the row and column numbers stops a context dimension with the same number from
        // being appended.
        dimNumbers.addAll(dimensions.stream().map(Dimension::getNumber).collect(Collectors.toSet()));
        dimKeys.addAll(dimensions);

        for (Dimension commDim : drillQuery.getCommDims()) {
            if (dimNumbers.add(commDim.getNumber())) {
                dimensions.add(commDim);
            }
        }

        // A later dimension with the same number overwrites an earlier one, so a column dimension
        // replaces a row dimension with that number.
        Map<String, Dimension> dimensionMap = Maps.newHashMapWithExpectedSize(drillQuery.getUseDimension().length);

        //所有参与计算的维度集合
        for (Dimension dimension : dimensions) {
            dimensionMap.put(dimension.getNumber(), dimension);
        }

        Dimension dimension;
        //补充完善行元数据到维度中，主要自定义公式行切片指定情况
        for (IDataRow row : drillQuery.getDataRows()) {
            for (Map.Entry<String, String> entry : row.getMetas().entrySet()) {
                dimension = dimensionMap.get(entry.getKey());
                if (dimension != null) {
                    dimension.add(new Member(null, entry.getValue(), entry.getValue()));
                }
            }
            for (Map.Entry<String, Set<String>> entry : row.getCalcMetas().entrySet()) {
                dimension = dimensionMap.get(entry.getKey());
                if (dimension != null) {
                    for (String calcMember : entry.getValue()) {
                        dimension.add(new Member(null, calcMember, calcMember));
                    }
                }
            }
        }

        //维度成员排列组合
        DimMembers dimMembers = new DimMembers();
        // One de-duplicated member list per used dimension, in getUseDimension order. Every used
        // dimension must be among the row, column or context dimensions, otherwise the map lookup
        // yields null.
        for (String dimNumber : drillQuery.getUseDimension()) {
            dimMembers.addMembers(dimensionMap.get(dimNumber).getMembers().stream().map(Member::getNumber).distinct().collect(Collectors.toList()));
        }

        //维度索引映射
        Map<String, Integer> dimIndexMap = drillQuery.getDimIndexMap();
        //拆分行列下钻维度索引
        int[] rcIndexes = new int[dimKeys.size()];
        // rcIndexes[i] is the position of the i-th row or column dimension within the
        // used-dimension order, taken from dimIndexMap.
        int dimKeyCount = dimKeys.size();
        for (int i = 0; i < dimKeyCount; i++) {
            rcIndexes[i] = dimIndexMap.get(dimKeys.get(i).getNumber());
        }
        // Drill keys also keep slot 0 empty, followed by one slot per row or column dimension.
        int dkLength = dimKeys.size() + 1;

        //辅助计算相关
        int periodIndex = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());

        // Formula variables: row index to value for the current combination.
        Map<String, Object> variableMap = new HashMap<>();
        Map<String, Object> valuesMap = Maps.newHashMapWithExpectedSize(drillQuery.getDataRows().size());

        // Parsed formulas cached by script text, so each script is parsed once across all
        // combinations.
        Map<String, Expr> expressionMap = Maps.newLinkedHashMap();

        //遍历维度笛卡尔集
        while (dimMembers.hasNext()) {
            // Members arrive in used-dimension order, matching key slots 1 to n.
            String[] members = dimMembers.next();

            valuesMap.clear();
            for (IDataRow row : drillQuery.getDataRows()) {
                // Each row starts from the combination and then overrides the dimensions its metas
                // pin; a row pinning the dimension at index 2 to "M" sets tmpKey[3] = "M".
                tmpKey = new Object[keyLength];
                System.arraycopy(members, 0, tmpKey, 1, members.length);

                //获取数据行局部成员
                if (!row.getMetas().isEmpty()) {
                    for (Map.Entry<String, String> entry : row.getMetas().entrySet()) {
                        tmpKey[dimIndexMap.get(entry.getKey()) + 1] = entry.getValue();
                    }
                }
                if (DataRowEnum.DATA.getIndex() == row.getDataRowType().getIndex()) {
                    // A lead replaces the period slot with the shifted period; when no shifted
                    // period exists, the original period is kept.
                    if (StringUtils.isNotEmpty(row.getLead())) {
                        PeriodLeadUtils.PeriodLead lead = leads.get(row.getLead());
                        if (lead != null) {
                            String periodNumber = PeriodLeadUtils.get((String)tmpKey[periodIndex + 1], lead, cacheMap);
                            if (periodNumber != null) {
                                tmpKey[periodIndex + 1] = periodNumber;
                            }
                        }
                    }
                    // Cell lookup by the full member key; a decimal value is preferred, otherwise
                    // the string value is used. A missing cell leaves the row out of valuesMap.
                    cell = membersKeys.get(new MembersKey(tmpKey));
                    if (cell != null) {
                        Object value = cell.getValue().isDecimal() ? cell.getValue().getDecimal() : cell.getValue().getString();
                        if (value != null) {
                            valuesMap.put(row.getIndex(), value);
                        }
                    }
                } else if (DataRowEnum.CUSTOM.getIndex() == row.getDataRowType().getIndex()) {
                    //自定义公式行
                    MembersKey membersKey = new MembersKey(tmpKey);
                    // A custom row with a parsed sub-expression is evaluated directly against all
                    // the returned cells.
                    IAnalyseExpr analyseExpr = row.getExpr(membersKey, dimIndexMap);
                    if (analyseExpr != null) {
                        Object value = analyseExpr.calc(membersKey, membersKeys, dimIndexMap);
                        if (value != null) {
                            valuesMap.put(row.getIndex(), value);
                        }
                    }
                }
            }

            // Combinations where no row produced a value add no result entry.
            if (!valuesMap.isEmpty()) {
                // The drill key keeps only the row and column members. Combinations that differ
                // only in other dimensions share a key, and the later one overwrites the earlier
                // one in the result.
                Object[] drillKey = new Object[dkLength];
                int rcIndexCount = rcIndexes.length;
                for (int i = 0; i < rcIndexCount; i++) {
                    drillKey[i + 1] = members[rcIndexes[i]];
                }
                variableMap.clear();

                //按照drillQuery中dataRows顺序计算结果
                Object[] values = new Object[drillQuery.getDataRows().size()];
                int valueCount = drillQuery.getDataRows().size();
                IDataRow dataRowItem;
                Object value;
                for (int i = 0; i < valueCount; i++) {
                    dataRowItem = drillQuery.getDataRows().get(i);
                    value = valuesMap.get(dataRowItem.getIndex());
                    variableMap.put(dataRowItem.getIndex(), value);
                    values[i] = value;
                }
                //公式计算，基于公式结果集
                int calcRowCount = drillQuery.getDataRows().size();
                for (int i = 0; i < calcRowCount; i++) {
                    dataRowItem = drillQuery.getDataRows().get(i);
                    // Only difference, ratio and custom rows that have a script are evaluated; a
                    // custom row without a script keeps any value it got from getExpr.
                    if (DataRowEnum.DIFF.getIndex() == dataRowItem.getDataRowType().getIndex() ||
                            DataRowEnum.RATIO.getIndex() == dataRowItem.getDataRowType().getIndex() ||
                            DataRowEnum.CUSTOM.getIndex() == dataRowItem.getDataRowType().getIndex()) {

                        script = expressions.get(dataRowItem.getIndex());
                        if (script == null) {
                            continue;
                        }
                        expr = expressionMap.get(script);
                        if (expr == null) {
                            expr = FormulaEngine.parseFormula(script);
                            expressionMap.put(script, expr);
                        }
                        if (expr != null) {
                            try {
                                // Formulas read variableMap, which holds the collected row values
                                // but not other formula results, so one formula row cannot use
                                // another's computed value.
                                value = FormulaEngine.execExcelFormula(expr, variableMap);
                            } catch (Throwable ex) {
                                log.error("drill-calc-error:", ex);
                                log.error("drill-calc-exp:" + dataRowItem.getExpression());
                                // An ArithmeticException leaves that value null. Any other failure
                                // is logged with its expression and rethrown as a business
                                // exception carrying its message.
                                if (ex instanceof ArithmeticException) {
                                    value = null;
                                } else {
                                    throw new KDBizException(ex.getMessage());
                                }
                            }

                            values[i] = value;
                        }
                    }
                }
                // An entry with the same drill key replaces the one stored earlier.
                result.put(new MembersKey(drillKey), values);
            }
        }

        return result;
    }
}
