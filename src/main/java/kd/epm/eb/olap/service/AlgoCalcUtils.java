/*
 * Static helpers for an OLAP calculation service. They pick fixed members from a query's
 * dimension-to-members map and build an MDX select over the rest, with multi-member dimensions on
 * alternating row and column axes and single-member ones in a where tuple. They also order and
 * widen budget-period members, filter rules by leaf feature and query scope, compare old and new
 * cell lists, and convert between BGCell and IKDCell. Other helpers cut query and save requests
 * down to members the user may read or write, and name the target cube. The only state outside the
 * arguments is the static logger and the analysis context that OlapContext returns, which decides
 * which cube name is produced.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class AlgoCalcUtils
{

    private static final Log log = LogFactory.getLog(AlgoCalcUtils.class);

    /**
     * Passes an empty other-cube map, so any dimension with exactly one queried member becomes
     * fixed unless it is one of the excluded dimensions.
     */
    public static List<FixMember> genFixMembers(String calcDimNumber, Map<String, Set<String>> memberMap, Map<String, Set<String>> refPropMap, List<String> ignoreDim){
        return genFixMembers(calcDimNumber, memberMap, new HashMap<>(1), refPropMap, ignoreDim);
    }

    public static List<FixMember> genFixMembers(String calcDimNumber, Map<String, Set<String>> memberMap, Map<String, Set<String>> otherCubeAllMembers, Map<String, Set<String>> refPropMap, List<String> ignoreDim){
        List<FixMember> fixMembers = Lists.newArrayList();
        for (Map.Entry<String, Set<String>> entry : memberMap.entrySet())
        {
            String dimNumber = entry.getKey();
            // The calc dimension, BudgetPeriod, Metric, every key of refPropMap and every name in
            // ignoreDim are never fixed, whatever their member count.
            if(calcDimNumber.equals(dimNumber) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) || SysDimensionEnum.Metric.getNumber().equals(dimNumber) || refPropMap.containsKey(dimNumber) || ignoreDim.contains(dimNumber)){
                continue;
            }
            Set<String> queryMembers = entry.getValue();
            Set<String> otherCubeMember = otherCubeAllMembers.get(dimNumber);
            if (queryMembers.size() == 1 && (otherCubeMember == null || otherCubeMember.size() <= 1)) {
                fixMembers.add(new FixMember(dimNumber,  queryMembers.iterator().next()));
            }
        }
        return fixMembers;
    }

    /**
     * 生成用于查询布局的MDX
     */
    public static String genMdxQuerySql(IModelCacheHelper modelCache, String mdxCubeName, Map<String, Set<String>> queryInfo, List<FixMember> fixMembers){
        Set<String> fixDims = fixMembers.stream().map(FixMember::getDimNumber).collect(Collectors.toSet());
        List<String> rowColDims = Lists.newArrayListWithExpectedSize(16);
        List<String> whereDims = Lists.newArrayListWithExpectedSize(16);
        for (Map.Entry<String, Set<String>> entry : queryInfo.entrySet())
        {
            String dimNumber = entry.getKey();
            if(fixDims.contains(dimNumber)){
                continue;
            }
            Set<String> members = entry.getValue();
            // Single-member dimensions go to the where slice and multi-member dimensions go to the
            // axes, both in queryInfo iteration order.
            if(members.size() == 1){
                whereDims.add(dimNumber);
            } else {
                rowColDims.add(dimNumber);
            }
        }
        // 行列上至少要有两个维度，不足时从where维度中补充
        while (rowColDims.size() < 2){
            // Promotes where-dimensions, first one first, until two axis dimensions exist. If
            // queryInfo has fewer than two non-fixed dimensions in total, remove(0) on the empty
            // list throws IndexOutOfBoundsException.
            String luckyDim = whereDims.remove(0);
            rowColDims.add(luckyDim);
        }
        StringBuilder rowTubles = new StringBuilder();
        StringBuilder colTubles = new StringBuilder();
        StringBuilder whereTubles = new StringBuilder();
        // Axis dimensions alternate: even positions go to rows and odd positions go to columns,
        // each joined by " * ". With axis dimensions [A,B,C], rows become A * C and columns become
        // B.
        for (int i = 0; i < rowColDims.size(); i++)
        {
            String dimNumber = rowColDims.get(i);
            Dimension dimension = modelCache.getDimension(dimNumber);
            Collection<String> members = queryInfo.get(dimNumber);
            String dimHeadStr = "`"+ dimension.getShortNumber()+"`";
            // Only budget-period members are put in time order. Other dimensions keep their set's
            // iteration order.
            if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)){
                members = sortMembersByBp(members);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (String member : members)
            {
                sb.append(dimHeadStr)
                        .append(" -> ").append("`").append(member).append("`")
                        .append(",");
            }
            // Overwrites the trailing comma with the closing brace, which yields a set like {`E`
            // -> `E1`,`E` -> `E2`}.
            sb.setCharAt(sb.length() - 1, '}');
            if(i%2 == 0){
                rowTubles.append(sb).append(" * ");
            } else {
                colTubles.append(sb).append(" * ");
            }
        }
        // Cuts the trailing " * " (three characters). The loop above puts at least one set on each
        // axis, so neither builder is empty here.
        rowTubles.setLength(rowTubles.length() - 3);
        colTubles.setLength(colTubles.length() - 3);
        if (CollectionUtils.isNotEmpty(whereDims))
        {
            whereTubles.append("(");
            for (String dimNumber : whereDims) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                Set<String> members = queryInfo.get(dimNumber);
                // A where-dimension has exactly one member, so the first one from the iterator is
                // that member.
                String memberNumber = members.iterator().next();
                // 维度简码 ->  `成员编码`
                String memberMdxString = "`" + dimension.getShortNumber() + "` -> `" + memberNumber + "`";
                whereTubles.append(memberMdxString).append(",");
            }
            // Replaces the last comma with ')' to close the where tuple.
            whereTubles.setCharAt(whereTubles.length() - 1, ')');
        }
        // Cross-joins measures.va onto the row sets, for example "select {...} * {...} *
        // {measures.va} on rows,{...} on columns from CUBE..."; the where clause is appended only
        // when single-member dimensions remain.
        String sql = "select "+rowTubles+" * {measures.va} on rows,"+colTubles+" on columns from "+mdxCubeName;
        if(whereTubles.length() > 0){
            sql = sql + " where "+ whereTubles;
        }
        return sql;
    }

    /**
     * 周期成员排序
     */
    public static List<String> sortMembersByBp(Collection<String> members)
    {
        // Maps each member to the epoch millis of a synthetic date and then sorts by that key. Two
        // members that map to the same date share one key, so only the last one seen is kept.
        Map<Long, String> bgMap = new HashMap<>(16);
        String format = "yyyy-MM-dd";
        for (String memberNumber : members) {
            try{
                // Takes the year from characters 2 to 5 and, when the number contains '.', the
                // suffix from character 7 on. A number like "AB2024.Q3" gives year 2024 and suffix
                // "Q3".
                String year = memberNumber.substring(2, 6);
                String suffix = "";
                // 成员编码含.时取.后面的部分作为后缀
                if(StringUtils.contains(memberNumber, ".")){
                    suffix = memberNumber.substring(7);
                }

                // With no suffix, a year member is dated 12-31. That places it after HF2 (12-30),
                // Q4 (12-15) and December (12-01) of the same year.
                if (StringUtils.isBlank(suffix)) {
                    String dateStr = year +  "-12-31";
                    Date d = DateUtils.parseDate(dateStr, format);
                    bgMap.put(d.getTime(), memberNumber);
                    continue;
                }

                // HF1 is dated 06-30, so it sorts after June (06-01) and Q2 (06-15). HF2 is dated
                // 12-30, so it sorts just before the full year.
                if (suffix.startsWith("HF1")) {
                    String dateStr = year + "-06-30";
                    Date d = DateUtils.parseDate(dateStr, format);
                    bgMap.put(d.getTime(), memberNumber);
                    continue;
                }

                if(suffix.startsWith("HF2")){
                    String dateStr = year +  "-12-30";
                    Date d = DateUtils.parseDate(dateStr, format);
                    bgMap.put(d.getTime(), memberNumber);
                    continue;
                }

                // Quarters are dated on the 15th of their last month. That puts each quarter after
                // its three months and before the half-year that contains it.
                if (suffix.startsWith("Q1")) {
                    String dateStr = year + "-03-15";
                    try
                    {
                        Date d = DateUtils.parseDate(dateStr, format);
                        bgMap.put(d.getTime(), memberNumber);
                        continue;
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }

                if(suffix.startsWith("Q2")){
                    String dateStr = year + "-06-15";
                    Date d = DateUtils.parseDate(dateStr, format);
                    bgMap.put(d.getTime(), memberNumber);
                    continue;
                }

                if (suffix.startsWith("Q3")) {
                    String dateStr = year + "-09-15";
                    try
                    {
                        Date d = DateUtils.parseDate(dateStr, format);
                        bgMap.put(d.getTime(), memberNumber);
                        continue;
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }

                if(suffix.startsWith("Q4")){
                    String dateStr = year + "-12-15";
                    Date d = DateUtils.parseDate(dateStr, format);
                    bgMap.put(d.getTime(), memberNumber);
                    continue;
                }

                // Any other suffix is read as a month from character 8 on. "AB2024.X05" becomes
                // 2024-05-01.
                String dateStr = year +  "-"+memberNumber.substring(8) + "-01";
                Date d = DateUtils.parseDate(dateStr, format);
                bgMap.put(d.getTime(), memberNumber);
            } catch (Exception e){
                throw new RuntimeException(e);
            }
        }
        // Returns the member numbers in ascending date order.
        return bgMap.entrySet().stream().sorted(
                Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    /**
     * 计算需要广播的周期
     */
    public static Set<String> calcBp(IModelCacheHelper modelCache, Set<String> originBpSet, Integer min, Integer max){
        // 将原始周期放入广播周期中
        Set<String> calcBp = new HashSet<>(originBpSet);
        // Groups the original periods by hierarchy level, so the range fill and the offsets are
        // done separately within each level.
        Map<Integer, List<String>> bpMemberForLevel = new HashMap<>(16);
        for (String bpNumber : originBpSet)
        {
            Member bpMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), bpNumber);
            int level = bpMember.getLevel();
            List<String> bpMembers = bpMemberForLevel.computeIfAbsent(level, v -> new ArrayList<>(16));
            bpMembers.add(bpNumber);
        }
        Set<String> fillSet = Sets.newHashSet();
        for (Map.Entry<Integer, List<String>> entry : bpMemberForLevel.entrySet())
        {
            List<String> leafBpMembers = entry.getValue();
            // The first and last periods of a level are found by plain string comparison of member
            // numbers, not by date. The non-empty group makes get() safe here.
            String minLeafBpNumber = leafBpMembers.stream().min(String::compareTo).get();
            String maxLeafBpNumber = leafBpMembers.stream().max(String::compareTo).get();
            // Adds every member that getMemberBetween returns for the range from the smallest to
            // the largest number of the level. The last argument is passed as true.
            fillSet.addAll(modelCache.getMemberBetween(SysDimensionEnum.BudgetPeriod.getNumber(), minLeafBpNumber, maxLeafBpNumber, true).stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            // For a negative min, adds the members at offsets min through -1 from the earliest
            // period. For example, min = -2 asks for offsets -2 and -1. When an offset lookup
            // returns null, the earliest period itself is added instead, so nothing new enters the
            // set.
            if(min < 0){
                for (int i = min; i < 0; i++)
                {
                    Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), minLeafBpNumber, i);
                    if(memberOffset != null){
                        fillSet.add(memberOffset.getNumber());
                    } else {
                        fillSet.add(minLeafBpNumber);
                    }
                }
            }
            // For a positive max, adds the members at offsets 1 through max from the latest
            // period, falling back to that period when a lookup returns null. Both bounds are
            // unboxed Integers, so a null bound throws NullPointerException.
            if(max > 0){
                for (int i = 1; i <= max; i++)
                {
                    Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), maxLeafBpNumber, i);
                    if(memberOffset != null){
                        fillSet.add(memberOffset.getNumber());
                    } else {
                        fillSet.add(maxLeafBpNumber);
                    }
                }
            }
        }
        calcBp.addAll(fillSet);
        return calcBp;
    }

    /**
     * Returns the number of the shared main dimension only when every rule has the same main
     * dimension id. Mixed ids, or an empty rule list (size 0), fall back to Account.
     */
    public static String genCalcDimNumber(IModelCacheHelper modelCache, List<RuleDto> rules){
        Set<Long> dimSet = rules.stream().map(RuleDto::getMainDimensionId).collect(Collectors.toSet());
        if(dimSet.size() == 1){
            return modelCache.getDimension(dimSet.iterator().next()).getNumber();
        }
        return SysDimensionEnum.Account.getNumber();
    }

    /**
     * True as soon as any fixed member resolves to a non-leaf member. An empty list gives false. A
     * null viewMap becomes empty, so each lookup then passes a null view id for every dimension.
     */
    public static boolean fixMemberHasNotLeaf(List<FixMember> fixMembers, Map<String, Long> viewMap, IModelCacheHelper modelCache){
        if(viewMap == null){
            viewMap = new HashMap<>(1);
        }
        for (FixMember fixMember : fixMembers)
        {
            String dimNumber = fixMember.getDimNumber();
            Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber),fixMember.getMemberNumber());
            if(!member.isLeaf()){
                return true;
            }
        }
        return false;
    }

    public static List<IKDCell> toKDCell(List<BGCell> bgCells){
        List<IKDCell> cells = new ArrayList<>(bgCells.size());
        for (BGCell bgCell : bgCells)
        {
            IKDCell cell = toKDCell(bgCell);
            cells.add(cell);
        }
        return cells;
    }

    public static IKDCell toKDCell(BGCell bgCell){
        // The cell meta is the member numbers in the iteration order of the BGCell's member map.
        // Dimension names are dropped, so position alone ties each number to its dimension.
        String[] meta = bgCell.getMemberMap().values().toArray(new String[0]);
        // The cast picks the valueOf(Object) overload whatever the runtime type of the value.
        IKDValue value = KDValue.valueOf((Object) bgCell.getValue());
        IKDCell cell = KDCell.of(meta);
        cell.setValue(value);
        return cell;
    }

    public static List<BGCell> toBGCell(List<IKDCell> kdCells, IModelCacheHelper modelCache, Long datasetId){
        List<BGCell> cells = new ArrayList<>(kdCells.size());
        // Loads the dataset's dimension list once and reuses it for every cell, instead of once
        // per cell.
        List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
        for (IKDCell kdCell : kdCells)
        {
            BGCell cell = toBGCell(kdCell, modelCache, dimensions);
            cells.add(cell);
        }
        return cells;
    }

    /**
     * Reads meta position i as the member of dimensions.get(i) and looks it up again through the
     * cache, storing the cached member's number. A meta array shorter than the dimension list
     * throws ArrayIndexOutOfBoundsException.
     */
    public static BGCell toBGCell(IKDCell kdCell, IModelCacheHelper modelCache, List<Dimension> dimensions){
        String[] number = kdCell.getMeta().getNumber();
        Map<String, String> memberMap = Maps.newLinkedHashMapWithExpectedSize(dimensions.size());
        for (int i=0;i<dimensions.size();i++)
        {
            String dimNumber = dimensions.get(i).getNumber();
            Member member = modelCache.getMember(dimNumber, number[i]);
            memberMap.put(dimNumber, member.getNumber());
        }
        return new BGCell(memberMap, kdCell.getValue().getValue());
    }

    /**
     * Keeps a rule when its leaf feature is ALL, when no filter feature is given, or when the
     * filter's isEquals accepts the rule's feature.
     */
    public static List<RuleDto> filterRuleByLeafFeature(List<RuleDto> rules, LeafFeature leafFeature){
        List<RuleDto> newRules = Lists.newArrayListWithExpectedSize(rules.size());
        for (RuleDto rule : rules)
        {
            LeafFeature newLeafFeature = rule.getNewLeafFeature();
            if(newLeafFeature != LeafFeature.ALL && leafFeature != null && !leafFeature.isEquals(newLeafFeature)){
                continue;
            }
            newRules.add(rule);
        }
        return newRules;
    }

    /**
     * Applies the same leaf-feature test and then requires each dimension on the rule's left side
     * to share at least one member with the query scope. Example: a rule with Entity:{E1,E2}
     * passes a scope of Entity:{E2,E3}. It fails if Entity is missing from the scope. A rule with
     * no left members always passes.
     */
    public static List<RuleDto> filterRuleByScope(Map<String, Set<String>> queryInfoScope, List<RuleDto> rules, LeafFeature leafFeature){
        List<RuleDto> newRules = Lists.newArrayListWithExpectedSize(rules.size());
        for (RuleDto rule : rules)
        {
            LeafFeature newLeafFeature = rule.getNewLeafFeature();
            if(newLeafFeature != LeafFeature.ALL && leafFeature != null && !leafFeature.isEquals(newLeafFeature)){
                continue;
            }
            boolean checked = true;
            Map<String, Set<String>> leftRefMembers = rule.getLeftMembers();
            for (Map.Entry<String, Set<String>> entry : leftRefMembers.entrySet())
            {
                String dimNumber = entry.getKey();
                Set<String> leftMembers = entry.getValue();
                Set<String> queryMembers = queryInfoScope.get(dimNumber);
                Set<String> intersection = Sets.newHashSet();
                if (queryMembers != null){
                    intersection = Sets.intersection(leftMembers, queryMembers);
                }
                if(intersection.isEmpty()){
                    checked = false;
                    break;
                }
            }
            if(checked){
                newRules.add(rule);
            }
        }
        return newRules;
    }

    /**
     * 取变化后的结果
     */
    public static LinkedList<BGCell> getOnlyNewChangeCell(List<BGCell> oldCells, List<BGCell> newCells, List<Dimension> dimensionList) {
        // Cells are keyed by getKey2 over the dimension list. A duplicate old key keeps the first
        // cell. A duplicate new key keeps the cell with the later update time, and on a tie the
        // second cell wins.
        Map<String, BGCell> oldCellMap = oldCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        Map<String, BGCell> newCellMap = newCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1.getUpdateTime() >  v2 .getUpdateTime() ? v1 : v2));
        LinkedList<BGCell> changeCells = Lists.newLinkedList();
        for (Map.Entry<String, BGCell> entry : newCellMap.entrySet())
        {
            // Old cells that have no new counterpart are never reported. The output follows the
            // new map's hash order, not the input order.
            BGCell oldCell = oldCellMap.remove(entry.getKey());
            BGCell newCell = entry.getValue();
            Object oldValue = oldCell == null ? null: oldCell.getValue();
            Object newValue = newCell.getValue();
            // 值有变化才记录
            if(!equalsMetricValue(oldValue, newValue, false)){
                changeCells.add(newCell);
                // With zeroIsNull false this check is true only when the new value is null, so the
                // old value is recorded only for cleared cells.
                if(equalsMetricValue(newValue, null, false)){
                    newCell.setOldValue(oldValue);
                }
            }
        }
        return changeCells;
    }

    /**
     * 取新旧单元格的变化，旧单元格中有而新单元格中没有的置为null
     */
    public static LinkedList<BGCell> getChangeCell(List<BGCell> oldCells, List<BGCell> newCells, List<Dimension> dimensionList) {
        // Both lists are keyed by getKey2, and on a duplicate key the first cell wins in each map.
        Map<String, BGCell> oldCellMap = oldCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        Map<String, BGCell> newCellMap = newCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        LinkedList<BGCell> changeCells = Lists.newLinkedList();
        for (Map.Entry<String, BGCell> entry : newCellMap.entrySet())
        {
            // Removing each matched key leaves in oldCellMap only the old cells that are absent
            // from the new list. Those are handled after the loop.
            BGCell oldCell = oldCellMap.remove(entry.getKey());
            BGCell newCell = entry.getValue();
            Object oldValue = oldCell == null ? null: oldCell.getValue();
            Object newValue = newCell.getValue();
            // 值有变化才记录
            if(!equalsMetricValue(oldValue, newValue, true)){
                changeCells.add(newCell);
                if(equalsMetricValue(newValue, null, true)){
                    // 新值为null或0时记录老值
                    newCell.setOldValue(oldValue);
                }
            }
        }
        // 不在新单元格中的旧单元格，置为null后加入
        if(MapUtils.isNotEmpty(oldCellMap)){
            // Changes the caller's old BGCell objects in place: the current value moves into
            // oldValue and the value becomes null before the cell is added as a deletion.
            oldCellMap.values().forEach(cell ->  {
                cell.setOldValue(cell.getValue());
                cell.setValue(null);
                changeCells.add(cell);
            });
        }
        return changeCells;
    }


    /**
     * For each key present in both lists, emits a new cell whose value is new minus base. Keys
     * only in the base list are skipped. Keys only in the new list are copied with their raw
     * value. Example: base 100 and new 80 give -20. Base 100 and new null give -100. Base null and
     * new 80 give 80 at scale 10.
     */
    public static LinkedList<BGCell> getCompareCell(List<BGCell> baseCells, List<BGCell> newCells, List<Dimension> dimensionList) {
        Map<String, BGCell> baseCellMap = baseCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        Map<String, BGCell> newCellMap = newCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        LinkedList<BGCell> compareCells = Lists.newLinkedList();
        for (Map.Entry<String, BGCell> entry : baseCellMap.entrySet())
        {
            BGCell newCell = newCellMap.remove(entry.getKey());
            if(newCell == null){
                // 新单元格中没有，跳过当前
                continue;
            }
            BGCell baseCell = entry.getValue();
            BigDecimal newData = newCell.getValue() == null ? BigDecimal.ZERO : transToBigDecimal(newCell.getValue());
            if(baseCell.getValue() != null){
                BigDecimal baseVal = transToBigDecimal(baseCell.getValue());
                newData = newData.subtract(baseVal);
            }
            // The result cell is a fresh BGCell built from the new cell's member map, so the input
            // cells' values are not changed.
            BGCell changeCell = new BGCell(newCell.getMemberMap());
            changeCell.setValue(newData);
            compareCells.add(changeCell);
        }
        if(MapUtils.isNotEmpty(newCellMap)){
            newCellMap.values().forEach( cell ->{
                BGCell changeCell = new BGCell(cell.getMemberMap());
                changeCell.setValue(cell.getValue());
                compareCells.add(changeCell);
            });
        }
        return compareCells;
    }

    /**
     * 获取信任的数据
     */
    public static LinkedList<BGCell> getTrustCell(List<BGCell> oldCells, List<BGCell> dbCells, List<Dimension> dimensionList) {
        // For each distinct old key, returns the database cell when the database list has that key
        // and the old cell otherwise. Keys that appear only in the database list are not returned.
        // Order follows the hash order of the old keys.
        Map<String, BGCell> dbCellMap = dbCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        Map<String, BGCell> oldCellMap = oldCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));

        LinkedList<BGCell> updateCells = Lists.newLinkedList();
        for (Map.Entry<String, BGCell> entry : oldCellMap.entrySet())
        {
            String key = entry.getKey();
            BGCell oldCell = entry.getValue();

            // 在数据库中就使用现在数据库中的值，
            // 不在就使用现在的值
            BGCell dbCell = dbCellMap.get(key);
            if(dbCellMap.containsKey(key)){
                updateCells.add(dbCell);
            } else {
                updateCells.add(oldCell);
            }
        }
        return updateCells;
    }

    /**
     * 比较值
     */
    public static boolean equalsMetricValue(Object oldValue, Object newValue, boolean zeroIsNull){
        if (oldValue == null && newValue == null)
        {
            // 都为null视为相等
            return true;
        } else if (oldValue == null)
        {
            if(newValue instanceof Number){
                BigDecimal _v2 = transToBigDecimal(newValue);
                return _v2.compareTo(BigDecimal.ZERO) == 0;
            } else {
                return false;
            }
        } else if (newValue == null)
        {
            // zeroIsNull时老值为0视为与null相等
            if(zeroIsNull && oldValue instanceof Number){
                BigDecimal _v1 = transToBigDecimal(oldValue);
                return _v1.compareTo(BigDecimal.ZERO) == 0;
            } else {
                return false;
            }
        } else if (oldValue instanceof Number && newValue instanceof Number)
        {
            // 比较数字差异
            BigDecimal _v1 = transToBigDecimal(oldValue);
            BigDecimal _v2 = transToBigDecimal(newValue);
            // Both sides are rounded to 10 decimals before compareTo, which ignores scale. So
            // 1.00000000001 and 1 compare equal, and 2.50 equals 2.5.
            return _v1.compareTo(_v2) == 0;
        } else
        {
            // 非数字直接比较
            return Objects.equals(oldValue, newValue);
        }
    }

    /**
     * Non-BigDecimal values are parsed from toString(), so a Double such as 1.0E-5 parses. A
     * non-numeric string throws NumberFormatException and null throws NullPointerException. The
     * result always has scale 10 with HALF_UP rounding.
     */
    private static BigDecimal transToBigDecimal(Object v1)
    {
        BigDecimal _v1;
        if(v1 instanceof BigDecimal){
            _v1 = (BigDecimal) v1;
        } else {
            _v1 = new BigDecimal(v1.toString());
        }
        // 统一保留10位小数，四舍五入
        _v1 = _v1.setScale(10, RoundingMode.HALF_UP);
        return _v1;
    }

    /**
     * 获取用户有读权限的成员
     */
    public static List<QueryRequest> filterPermRead(List<QueryRequest> requests, IModelCacheHelper modelCache){
        // Drops each request whose member info fails the permission check. The requests that
        // remain are the same objects, with their member info replaced.
        List<QueryRequest> reqs =  new ArrayList<>(requests.size());
        for (QueryRequest request : requests)
        {
            QueryRequest req = filterPermRead(request, modelCache);
            if(req != null){
                reqs.add(req);
            }
        }
        return reqs;
    }

    public static AlgoCalcRequest filterPermRead(AlgoCalcRequest request, IModelCacheHelper modelCache){
        // Wraps the model, dataset and member info in a QueryRequest so the QueryRequest overload
        // can do the filtering. The filtered member info is then written back into the original
        // request.
        QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
        QueryRequest filterRequest = filterPermRead(req, modelCache);
        if(filterRequest == null){
            // 只要有一个维度没有权限，就返回null
            return null;
        }
        request.setMemberInfo(filterRequest.getMemberInfo());
        return request;

    }

    /**
     * For each queried dimension, gets the member numbers the user may read for the model and for
     * the business range tied to the dataset. When any dimension keeps no member, returns null and
     * leaves the request untouched.
     */
    public static QueryRequest filterPermRead(QueryRequest request, IModelCacheHelper modelCache){
        Map<String,Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(16);
        for (String dimNumber : request.getMemberInfo().keySet())
        {
            // The business range depends only on the dataset, so each iteration gets the same id.
            Long bizCtrlRangeId = modelCache.getBusModelByDataSet(request.getDatasetId());
            Set<String> permMemberNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber,
                request.getModelId(),  bizCtrlRangeId, DimMembPermType.READ, true);
            permissionMap.put(dimNumber,permMemberNumbers);
        }
        Map<String, Set<String>> newQueryInfo = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : request.getMemberInfo().entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> value = entry.getValue();
            Set<String> permMembNumbers = permissionMap.get(dimNumber);
            // A null permission set means no restriction is applied, and the dimension's members
            // are kept as queried.
            if(permMembNumbers == null){
                newQueryInfo.put(dimNumber, value);
                continue;
            }
            // Guava's Sets.intersection returns an unmodifiable view backed by both sets, so the
            // member info stored below reflects later changes to either set.
            Set<String> hasPermSet = Sets.intersection(value, permMembNumbers);
            if(CollectionUtils.isEmpty(hasPermSet)){
                log.info("当前用户没有("+dimNumber+")维度的成员读取权限");
                return null;
            }
            newQueryInfo.put(dimNumber, hasPermSet);
        }
        request.setMemberInfo(newQueryInfo);
        return request;
    }

    /**
     * 过滤写权限，只写有权限的
     */
    public static SaveRequest filterPermWrite(SaveRequest request, IModelCacheHelper modelCache){
        // Loads write permissions for every dimension of the dataset. It then keeps only the cells
        // in which each member either belongs to a dimension without a permission set, or is in
        // that dimension's permitted set.
        Map<String,Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(16);
        String[] dimensionNums = modelCache.getDimensionNums(request.getDatasetId());
        for (String dimNumber : dimensionNums)
        {
            Long bizCtrlRangeId = modelCache.getBusModelByDataSet(request.getDatasetId());
            Set<String> permMemberNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber,
                    request.getModelId(),  bizCtrlRangeId, DimMembPermType.WRITE, true);
            permissionMap.put(dimNumber,permMemberNumbers);
        }
        List<BGCell> permDatas = Lists.newArrayListWithExpectedSize(request.getDatas().size());
        for (BGCell data : request.getDatas()) {
            boolean hasPerm = true;
            for (Map.Entry<String, String> entry : data.getMemberMap().entrySet())
            {
                String dimNumber = entry.getKey();
                String memNumber = entry.getValue();
                Set<String> permMembNumbers = permissionMap.get(dimNumber);
                // Dimensions in a cell's member map that have no permission entry, including
                // dimensions outside the dataset, are not checked. A cell with an empty member map
                // is therefore kept.
                if(permMembNumbers == null){
                    continue;
                }
                hasPerm = permMembNumbers.contains(memNumber);
                if(!hasPerm){
                    // 只要有一个维度没有权限，那么当前数据就没有权限，就不需要在往下比较了
                    break;
                }
            }
            if(hasPerm){
                permDatas.add(data);
            }
        }
        // Replaces the data list on the same request object and returns it.
        request.setDatas(permDatas);
        return request;
    }

    /**
     * Looks up the dataset by id and names its cube, using the analysis cube when an analysis
     * context is present.
     */
    public static String getCubeNumber(Long datasetId){
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
        return getCubeNumber(dataSet, false);
    }

    /**
     * The base name is "CUBE" followed by the dataset number and id, so number DS1 with id 42
     * gives "CUBEDS142". It is used when onlyBase is set or when OlapContext has no analysis
     * context.
     */
    public static String getCubeNumber(Dataset dataSet, boolean onlyBase){
        if(onlyBase || OlapContext.getAnalysisContext() == null){
            return "CUBE"+ dataSet.getNumber()+ dataSet.getId();
        } else {
            return getAnalysisCubeNumber(dataSet);
        }
    }

    /**
     * Requires a non-null analysis context. The canvas id, box id and dataset id select the
     * analysis dataset, and the name is "CUBE" followed by the dataset number, "_ANA" and the
     * analysis cube id.
     */
    public static String getAnalysisCubeNumber(Dataset dataSet){
        AnalysisContext analysisContext = OlapContext.getAnalysisContext();
        AnalysisCanvasDataset analysisDataset = AnalysisCubeService.getInstance().getAnalysisDataset(analysisContext.getAnalysisCanvasId(), analysisContext.getAnalysisBoxId(), dataSet.getId());
        return "CUBE"+ dataSet.getNumber()+
                "_ANA"+analysisDataset.getAnalysisCubeId();
    }

}
