/*
 * Resolves the member sets behind each float node of a query and, once float data has come back,
 * trims and extends that data using the recorded ranges. getMembers walks every query and float
 * row, and floatMember expands each requested member by its range into leaf IDs for the tasks that
 * getCallable builds. It also records, per row dimension, the permitted member numbers in
 * memberRangeMap, and raises includeNoLeaf when a range can reach non-leaf members. getMembers
 * must run before filterFloatData, which reads memberRangeMap by query ID and row index. This
 * state builds up on the instance and is never cleared in this class.
 */
package kd.epm.eb.olap.impl.query.floatData;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.query.AbstractGFData;
import kd.epm.eb.olap.impl.query.task.AbstractBaseTask;
import kd.epm.eb.olap.impl.query.task.FloatTaskThread;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDataFloat extends AbstractGFData {

    /*
     * 浮动节点支持成员级次的入参，所以需要记录每个入参成员对应的最终范围内成员集合。
     */
    private Map<String, List<List<Set<String>>>> memberRangeMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Maps a query ID to one list per float row, in getFloatRows order. Each list holds one set
     * per row dimension, in dimension order, with the permitted member numbers of that dimension's
     * range; filterFloatData indexes it by float index and then column index.
     */
    protected Map<String, List<List<Set<String>>>> getMemberRangeMap() {
        return memberRangeMap;
    }

    /**
     * Filled on the first getNotAggMetric call and reused afterwards.
     */
    private Set<String> notAggMetric = null;

    /**
     * Returns the set loaded on the first call; later calls ignore the helper argument and return
     * that same set.
     */
    protected Set<String> getNotAggMetric(@NotNull IModelCacheHelper modelCacheHelper) {
        if (notAggMetric == null) {
            notAggMetric = MetricUtils.getNotAggMetric(modelCacheHelper);
        }
        return notAggMetric;
    }

    /**
     * Only ever raised to true within this class, by floatMember; DataFloat reads it to decide
     * whether the returned float data goes through filterFloatData.
     */
    private boolean includeNoLeaf = false;

    protected void setIncludeNoLeaf(boolean includeNoLeaf) {
        this.includeNoLeaf = includeNoLeaf;
    }

    protected boolean isIncludeNoLeaf() {
        return includeNoLeaf;
    }

    public AbstractDataFloat(@NotNull LogStats stats) {
        super(stats);
    }

    @Override
    protected AbstractBaseTask getCallable(@NotNull IKDCube cube, @NotNull IKDOlapRequest request,
            @NotNull IOlapQuery olapQuery, @NotNull IKDQuery query, @NotNull Map<String, Set<Long>> memberMap) {
        return new FloatTaskThread(cube, request, olapQuery, query, memberMap);
    }

    /**
     * Returns, per query ID, one member map per float row; each map goes from dimension number to
     * leaf member IDs for that row's dimensions plus all float column dimensions. A query with two
     * float rows yields two maps, and memberRangeMap gets two range lists at the same indexes.
     */
    @Override
    protected Map<String, List<Map<String, Set<Long>>>> getMembers(@NotNull IKDCube cube,
            @NotNull IKDOlapRequest request) {
        /*
         * 获得查询的浮动节点成员
         */

        Map<String, List<Map<String, Set<Long>>>> floatMemberMap =
                Maps.newHashMapWithExpectedSize(request.getOlapQuery().getQueries().size());

        // 数据库缓存接口
        IModelCacheHelper cacheHelper = cube.getModelCache();

        IKDQuery query;
        Map<String, Long> viewIds;
        List<Map<String, Set<Long>>> floatArea;
        List<List<Set<String>>> floatAreaRange;
        Map<String, Set<Long>> memberMap;
        Dimension[] dimensions;

        int queryCount = request.getOlapQuery().getQueries().size();
        for (int i = 0; i < queryCount; i++) {
            query = request.getOlapQuery().getQueries().get(i);

            // 维度编码 -> 视图ID
            viewIds = getViewIds(query.getId(), request);

            floatArea = floatMemberMap.computeIfAbsent(query.getId(), k -> new ArrayList<>());
            floatAreaRange = getMemberRangeMap().computeIfAbsent(query.getId(), k -> new ArrayList<>());

            /*
             * 遍历所有浮动节点
             */
            int rowCount = query.getFloatRows().size();
            for (int j = 0; j < rowCount; j++) {
                dimensions = query.getFloatRows().get(j);
                /*
                 * 遍历每一个浮动节点的维度
                 */
                memberMap = Maps.newHashMapWithExpectedSize(request.getOlapQuery().getUseDimension().length);

                // The range list is added before floatMember fills it, so its position matches j,
                // the float index that filterFloatData later uses.
                List<Set<String>> memberRange = new LinkedList<>();
                floatAreaRange.add(memberRange);

                // Row dimensions are permission-filtered and record their ranges, while columns
                // are added into the same memberMap without range recording. A dimension used in
                // both therefore ends up with one merged ID set.
                floatMember(cacheHelper, request, query, Arrays.asList(dimensions), memberMap, true, memberRange,
                        viewIds);
                floatMember(cacheHelper, request, query, query.getFloatCols(), memberMap, false, null, viewIds);

                floatArea.add(memberMap);
            }
        }

        return floatMemberMap;
    }

    /**
     * 
     * @param cacheHelper 缓存接口
     * @param request 请求
     * @param query 查询
     * @param dimensions 维度集合
     * @param memberMap 收集成员容器
     * @param hasRange 是否原范围保存的标记
     * @param memberRange 原范围保存的容器，需要配合hasRange=true有效
     * @param viewIds <维度编码, viewId>
     */
    private void floatMember(IModelCacheHelper cacheHelper, IKDOlapRequest request, IKDQuery query,
            List<Dimension> dimensions, Map<String, Set<Long>> memberMap, boolean hasRange,
            List<Set<String>> memberRange, Map<String, Long> viewIds) {
        Long userId = UserUtils.getUserId();
        Long modelId = request.getCubeId();
        Long busModelId = request.getOlapQuery().getBusModelId();

        Long viewId = null;
        Set<Long> memberIds = null;
        Member cachedMember = null;
        Member tmpMember = null;
        Set<String> rangeSet = null;
        StringBuilder noFindInfo = new StringBuilder();
        boolean hasNoFind = false;

        // One range set is appended per dimension whenever memberRange is given, even if none of
        // the dimension's members is found, which keeps set positions aligned with the row's
        // dimension order.
        for (Dimension dimension : dimensions) {
            viewId = viewIds.get(dimension.getNumber());
            if (memberRange != null) {
                rangeSet = new LinkedHashSet<>();
                memberRange.add(rangeSet);
            }

            hasNoFind = false;
            noFindInfo.setLength(0);
            noFindInfo.append("member no find. dimension = ").append(dimension.getNumber()).append(", member = ");

            // Reuses a set already present for the dimension, so IDs from the row and column
            // passes accumulate; the LinkedHashSet keeps first-insert order and drops duplicate
            // IDs.
            memberIds = memberMap.computeIfAbsent(dimension.getNumber(), k -> new LinkedHashSet<>());
            for (kd.epm.eb.common.model.Member member : dimension.getMembers()) {
                cachedMember = cacheHelper.getMember(dimension.getNumber(), viewId, member.getNumber());
                if (cachedMember == null) {
                    hasNoFind = true;
                    noFindInfo.append(member.getNumber()).append(',');
                    // 循环不中断，以便收集所有未找到的成员。
                    continue;
                }

                // Expands the member by its range; only leaf members contribute IDs, and on the
                // row pass each must also pass filterPermission.
                List<Member> members = cacheHelper.getMember(dimension.getNumber(), viewId, member.getNumber(),
                        member.getRange());

                int memberCount = members.size();
                for (int memberIndex = 0; memberIndex < memberCount; memberIndex++) {
                    tmpMember = members.get(memberIndex);
                    if (tmpMember != null && tmpMember.isLeaf()) {
                        if (hasRange) {
                            if (filterPermission(modelId, busModelId, userId, dimension.getNumber(), tmpMember)) {
                                memberIds.add(tmpMember.getId());
                            }
                        } else {
                            memberIds.add(tmpMember.getId());
                        }
                    }
                }

                // Unlike the ID set, the range set keeps non-leaf members of the range as well,
                // provided they pass the permission check, because filterFloatData intersects
                // parent members with it.
                if (hasRange) {
                    members = cacheHelper.getMember(dimension.getNumber(), viewId, member.getNumber(),
                            member.getRange());

                    int rangeMemberCount = members.size();
                    for (int memberIndex = 0; memberIndex < rangeMemberCount; memberIndex++) {
                        tmpMember = members.get(memberIndex);
                        if (tmpMember != null
                                && filterPermission(modelId, busModelId, userId, dimension.getNumber(), tmpMember)) {
                            if (rangeSet != null) {
                                rangeSet.add(tmpMember.getNumber());
                            }
                        }
                    }
                }

                // Once raised, the flag stays set. It is raised for the ALL_NOTDETAIL, ALL and
                // DIRECTSUB ranges, or for a non-leaf member requested with ONLY.
                if (!isIncludeNoLeaf()) {
                    if (member.getRange() == RangeEnum.ALL_NOTDETAIL.getIndex()
                            || member.getRange() == RangeEnum.ALL.getIndex()
                            || member.getRange() == RangeEnum.DIRECTSUB.getIndex()) { // 非明细成员(全部)/(全部含本级)/下级
                        setIncludeNoLeaf(true);
                    }

                    if (!cachedMember.isLeaf() && member.getRange() == RangeEnum.ONLY.getIndex()) { // 非明细成员本级
                        setIncludeNoLeaf(true);
                    }
                }
            }
            // Missing members produce one message per dimension listing all of them, e.g. "member
            // no find. dimension = D, member = m1,m2,".
            if (hasNoFind) {
                getStats().addInfo(noFindInfo.toString());
            }
        }
    }

    /**
     * 按范围过滤浮动数据，并补充范围内的上级成员组合
     */
    protected void filterFloatData(IKDCube cube, IKDOlapRequest request,
            Map<String, List<List<FloatValue>>> floatDataMap) {
        // Works in place on floatDataMap, which is keyed by query ID with one list per float row.
        // Areas whose query has only non-aggregating metrics, or that have no recorded ranges, are
        // left untouched.
        if (cube == null || request == null || floatDataMap == null || floatDataMap.isEmpty()) {
            return;
        }

        IModelCacheHelper modelCacheHelper = cube.getModelCache();

        Set<MembersKey> keys = new LinkedHashSet<>();
        boolean include = false;
        DimMembers dimMembers = new DimMembers();

        IKDQuery query;
        Dimension[] floatRow;
        Member member;

        List<List<Set<String>>> floatAreaRange;
        List<Set<String>> floatRange;
        Set<String> range;
        String dimensionNumber, memberNumber;
        String[] members;

        Map<String, Long> viewIds = Maps.newHashMapWithExpectedSize(32);
        Long viewId = null;
        Map<String, Map<String, Set<String>>> parents = new HashMap<>();
        Map<String, Set<String>> parent;
        Set<String> parentSet;
        List<FloatValue> tmpData = new LinkedList<>();

        for (Map.Entry<String, List<List<FloatValue>>> entry : floatDataMap.entrySet()) {
            String floatKey = entry.getKey();
            List<List<FloatValue>> areaData = entry.getValue();
            if (areaData == null || areaData.isEmpty()) {
                continue;
            }

            // The shared viewIds map is cleared and refilled for each query, so view IDs from one
            // query never carry into the next.
            Map<String, Long> tmpIds = getViewIds(floatKey, request);
            viewIds.clear();
            if (tmpIds != null) {
                viewIds.putAll(tmpIds);
            }

            query = request.getOlapQuery().getQuery(floatKey);

            // 排除指标不聚合的场景
            if (hasNotAggMetric(query, getNotAggMetric(modelCacheHelper))) {
                // 用原始的入参设定数据即可。
                continue;
            }

            floatAreaRange = getMemberRangeMap().get(floatKey); // 此处如果数据未取到，则针对此范围集合不需要过滤掉 非明细 的浮动节点数据。
            if (floatAreaRange == null || floatAreaRange.isEmpty()) {
                continue;
            }

            // Area i is read against float row i of the query and range list i from getMembers, so
            // all three must share the same order.
            int floatCount = areaData.size();
            for (int floatIndex = 0; floatIndex < floatCount; floatIndex++) {
                List<FloatValue> floatData = areaData.get(floatIndex);
                floatRow = query.getFloatRows().get(floatIndex);
                floatRange = floatAreaRange.size() > floatIndex ? floatAreaRange.get(floatIndex) : null;

                if (floatRange == null || floatRange.isEmpty()) {
                    continue;
                }

                // keys, parents and tmpData are buffers cleared per area, so deduplication and the
                // parent cache apply within one area only.
                keys.clear();
                parents.clear();
                tmpData.clear();
                boolean isFilterMember = false;

                for (FloatValue value : floatData) {

                    // The size does not change inside the loop, so an area with 100 or more values
                    // applies the leaf-consistency check to every generated combination.
                    if (floatData.size() > 99) { // 组合节点过多
                        isFilterMember = true;
                    }

                    /*
                     * 1. 根据范围过滤出正确浮动数据
                     */
                    // 校验入参集合
                    include = false;
                    // A value passes only if its member in every range column is in that column's
                    // range set. For example, ranges [{E1,E2},{A1}] accept [E1,A1] and reject
                    // [E3,A1].
                    int colCount = floatRange.size();
                    for (int colIndex = 0; colIndex < colCount; colIndex++) {
                        memberNumber = value.getFloatValue()[colIndex];
                        range = floatRange.get(colIndex);
                        include = range.contains(memberNumber);
                        if (!include) {
                            break;
                        }
                    }
                    // Kept values are recorded in keys first, so generated combinations equal to
                    // real data rows are not added twice. A rejected value is not kept, but if it
                    // is numeric it still feeds step 2.
                    if (include && keys.add(MembersKey.of(value.getFloatValue()))) {
                        tmpData.add(value);
                    }

                    if (value.isHasNumeric()) { // 非数值的组合不需要按层级拆分
                        dimMembers.clear();
                        /*
                         * 2. 根据浮动节点范围，补充数值数据所在成员的上级成员组合。
                         */
                        int numericColCount = floatRange.size();
                        for (int colIndex = 0; colIndex < numericColCount; colIndex++) {
                            memberNumber = value.getFloatValue()[colIndex];
                            dimensionNumber = floatRow[colIndex].getNumber();

                            range = floatRange.get(colIndex);

                            // Parent sets are cached per dimension and member number within the
                            // area, so each member is resolved once.
                            parent = parents.computeIfAbsent(dimensionNumber, k -> Maps.newLinkedHashMap());
                            parentSet = parent.get(memberNumber);

                            if (parentSet == null) {
                                viewId = viewIds.get(dimensionNumber);

                                member = modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber);
                                Set<String> notAggMetric = getNotAggMetric(modelCacheHelper);
                                if (member != null) {
                                    if (!notAggMetric.contains(member.getNumber())) { // 聚合计算的成员取其上级成员
                                        // For an aggregating member, the members from getParents
                                        // are narrowed to the column's range set. A
                                        // non-aggregating member yields only itself, narrowed the
                                        // same way, and an unknown member yields an empty set.
                                        List<Member> pMembers = modelCacheHelper.getParents(viewId, member, true);
                                        parentSet = Sets.newHashSetWithExpectedSize(pMembers.size());

                                        for (Member pMember : pMembers) {
                                            parentSet.add(pMember.getNumber());
                                        }
                                    } else { // 不聚合计算的指标只取自身，需要和入参取交集，如果没交集，则为空。
                                        parentSet = Sets.newHashSetWithExpectedSize(1);
                                        parentSet.add(member.getNumber());
                                    }

                                    parentSet.retainAll(range);
                                } else {
                                    parentSet = new HashSet<>();
                                }

                                parent.put(memberNumber, parentSet);
                            }

                            // 指标维度去掉不聚合的指标
                            if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumber)) {
                                // This edits the cached set as well, so later values with the same
                                // metric member get the reduced set.
                                parentSet.removeAll(getNotAggMetric(modelCacheHelper));
                            }

                            // Each column contributes one candidate list to DimMembers, in column
                            // order.
                            dimMembers.addMembers(new ArrayList<>(parentSet));
                        }

                        // 3. 生成成员组合并去重
                        while (dimMembers.hasNext()) {
                            // For example, if the candidate sets {E1,E} and {A1} give [E1,A1] and
                            // [E,A1], the first is already in keys from step 1, so only [E,A1]
                            // becomes a new FloatValue, which is numeric by default.
                            members = dimMembers.next();
                            if (!isFilterMember) { // 未超过成员数量
                                if (keys.add(MembersKey.of(members))) { // 去重且生成对应的入参
                                    tmpData.add(new FloatValue(members));
                                }
                            } else { // 多于99成员
                                // keys.add runs before filterMember, so a combination rejected for
                                // mixed leaf status is still recorded and is not tested again in
                                // this area.
                                if (keys.add(MembersKey.of(members))
                                        && filterMember(modelCacheHelper, floatRow, members, viewIds)) {
                                    tmpData.add(new FloatValue(members));
                                }
                            }
                        }
                    }
                }

                // The area list is refilled in place, so the caller's map sees the filtered and
                // extended result.
                floatData.clear();
                floatData.addAll(tmpData);
            }
        }
    }

    /**
     * 判断一行数据中各成员是否同为明细或同为非明细
     * 
     * @param modelCacheHelper 数据库接口
     * @param floatRow 浮动节点维度定义
     * @param row 每次循环的数据行
     * @param viewIds <维度编码, viewId>
     * @return 是否一致
     */
    private boolean filterMember(IModelCacheHelper modelCacheHelper, Dimension[] floatRow, String[] row,
            Map<String, Long> viewIds) {
        if (modelCacheHelper == null || floatRow == null || row == null || viewIds == null) {
            return false;
        }

        Dimension dimension = null;
        String memberNumber = null;
        Member member = null;
        Long viewId = null;

        // Looks up each column's member in that dimension's view and compares its leaf flag with
        // the first column's. [E (non-leaf), A1 (leaf)] returns false at the first mismatch, while
        // an all-leaf or all-non-leaf row returns true, as does a one-column row.
        boolean result = true;
        boolean isLeaf = false;

        int dimCount = floatRow.length;
        for (int i = 0; i < dimCount; i++) {
            dimension = floatRow[i];
            memberNumber = row[i];
            viewId = viewIds.get(dimension.getNumber());

            member = modelCacheHelper.getMember(dimension.getNumber(), viewId, memberNumber);

            if (i == 0) {
                isLeaf = member.isLeaf();
            } else {
                result = (isLeaf == member.isLeaf());

                if (!result) {
                    // 明细属性不一致，直接返回。
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * 判断浮动列中的指标维度成员是否全部为不需要聚合的指标
     * 
     * @param query 查询
     * @param notAggMetric 不需要聚合的指标
     */
    protected boolean hasNotAggMetric(IKDQuery query, Set<String> notAggMetric) {
        // Returns true only when the float columns include the Metric dimension and every member
        // of each such column is in notAggMetric. Otherwise, including when there is no Metric
        // column or the set is empty, it returns false and the area is filtered.
        if (query == null || query.getFloatCols().isEmpty() || notAggMetric == null || notAggMetric.isEmpty()) {
            return false;
        }

        boolean hasMetric = false;
        boolean hasAllAgg = true; // 所有的指标必须均是不需聚合的
        for (Dimension dimension : query.getFloatCols()) {
            if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                hasMetric = true;
                for (kd.epm.eb.common.model.Member member : dimension.getMembers()) {
                    if (!notAggMetric.contains(member.getNumber())) {
                        hasAllAgg = false;
                        break;
                    }
                }
            }
        }

        if (!hasMetric) {
            return false;
        }

        return hasAllAgg;
    }
}
