/*
 * Finds which float-row member combinations hold data inside a float node's range. check requires
 * a query, at least one row dimension and a non-empty member map before query runs. query builds
 * one select over the row dimensions followed by the float column dimensions, filters it by the
 * member map and by the query's fixed dimensions, then reads the dataset and keeps the row members
 * of each returned record whose column members fall inside some column section. getResult wraps
 * the collected rows with the query id and the float index.
 */
package kd.epm.eb.olap.impl.query.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IFloatTask;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;
import kd.epm.eb.olap.impl.query.floatData.KDFloatData;

import org.jetbrains.annotations.NotNull;

/**
 * 浮动行任务：查询浮动节点范围内有数据的浮动行成员组合
 */
public class FloatTaskThread extends BaseTask implements IFloatTask {

    /**
     * All arguments go unchanged to BaseTask, which provides the cube, request, queries and member
     * map read by check and query.
     */
    public FloatTaskThread(@NotNull IKDCube cube, @NotNull IKDOlapRequest request, @NotNull IOlapQuery baseQuery, @NotNull IKDQuery query, @NotNull Map<String, Set<Long>> memberMap) {
        super(cube, request, baseQuery, query, memberMap);
    }

    /**
     * 浮动节点在其区域中的索引
     */
    private int floatIndex = 0;

    /**
     * The index is only stored here and is passed into the result built by getResult.
     */
    @Override
    public void setFloatIndex(int floatIndex) {
        this.floatIndex = floatIndex;
    }

    @Override
    public int getFloatIndex() {
        return floatIndex;
    }

    /**
     * 浮动行维度
     */
    private List<Dimension> rows = null;

    @Override
    public List<Dimension> getRows() {
        return rows;
    }

    @Override
    public void setRows(List<Dimension> rows) {
        this.rows = rows;
    }

    /**
     * 浮动列的成员组合，有数据的行须落在其中某一组合内
     */
    private List<Member[]> floatColSection = null;

    @Override
    public void setFloatColSection(List<Member[]> floatColSection) {
        this.floatColSection = floatColSection;
    }

    @Override
    public List<Member[]> getFloatColSection() {
        return floatColSection;
    }

    /**
     * Insertion-ordered set filled by query; records that give equal FloatValue objects are
     * collapsed into one.
     */
    private Set<FloatValue> floatData = new LinkedHashSet<>();

    @Override
    protected boolean check() {
        // floatColSection is not required: when it is null or empty, query applies no column
        // restriction.
        return getQuery() != null && rows != null && !rows.isEmpty()
                && getMemberMap() != null && !getMemberMap().isEmpty();
    }

    @Override
    protected void query() {
        // Cleared first so that running query again does not add to the rows of an earlier run.
        floatData.clear();
        IModelCacheHelper cacheHelper = getCube().getModelCache();
        // Per-dimension view ids, used when expanding each column member by its range.
        Map<String, Long> viewIds = getOlapQuery().getViews();

        // 查询维度：浮动行维度，其后为浮动列组合的维度
        List<String> selectDims = new ArrayList<>();
        for (Dimension dimension : rows) {
            selectDims.add(dimension.getNumber());
        }
        List<List<Set<String>>> sections = new ArrayList<>();
        // Row dimensions occupy the first colStart select positions and column dimensions follow.
        // Example: rows [Entity] with column section [Account] gives selectDims [Entity, Account]
        // and colStart 1.
        int colStart = selectDims.size();
        if (floatColSection != null && !floatColSection.isEmpty()) {
            // Column dimensions are read from the first section only, and inSection compares by
            // position, so every section has to list its members in that same dimension order.
            for (Member member : floatColSection.get(0)) {
                selectDims.add(member.getDimension().getNumber());
            }
            for (Member[] section : floatColSection) {
                List<Set<String>> ranges = new ArrayList<>(section.length);
                for (Member member : section) {
                    String dimNumber = member.getDimension().getNumber();
                    Set<String> range = new HashSet<>();
                    Long viewId = viewIds != null ? viewIds.get(dimNumber) : null;
                    // Each column member is expanded by its range through the model cache into the
                    // set of member numbers that count as a match for that position.
                    for (kd.epm.eb.common.cache.impl.Member rangeMember : cacheHelper.getMember(dimNumber, viewId,
                            member.getNumber(), member.getRange())) {
                        range.add(rangeMember.getNumber());
                    }
                    ranges.add(range);
                }
                sections.add(ranges);
            }
        }

        SelectCommandInfo command = new SelectCommandInfo();
        command.addDims(selectDims.toArray(new String[selectDims.size()]));
        command.addMeasures(new String[]{"FMONEY"});
        // Null cells are excluded, so only combinations that hold a value come back.
        command.setExcludeNull(true);
        // Member ids with no member in the dimension are skipped; the rest become number filters.
        for (Map.Entry<String, Set<Long>> entry : getMemberMap().entrySet()) {
            kd.epm.eb.common.cache.impl.Dimension dimension = cacheHelper.getDimension(entry.getKey());
            Set<String> numbers = new LinkedHashSet<>();
            for (Long id : entry.getValue()) {
                kd.epm.eb.common.cache.impl.Member member = dimension.getMember(id);
                if (member != null) {
                    numbers.add(member.getNumber());
                }
            }
            // When none of a dimension's ids resolve, query ends here with floatData left empty
            // and a note in the stats.
            if (numbers.isEmpty()) {
                getStats().addInfo("float member is null. dimension = " + entry.getKey());
                return;
            }
            command.addFilter(entry.getKey(), numbers.toArray(new String[numbers.size()]));
        }
        // 查询的固定维度（非浮动维度）按其成员过滤
        for (Dimension dimension : getQuery().getDimension()) {
            if (!getMemberMap().containsKey(dimension.getNumber())) {
                command.addFilter(dimension.getNumber(),
                        dimension.getMembers().stream().map(Member::getNumber).toArray(String[]::new));
            }
        }

        DynamicObject datasetObj = DatasetServiceHelper.loadDatasets(getOlapQuery().getDatasetId());
        // The reader is closed by try-with-resources; any failure while reading is logged, added
        // to the stats and rethrown as a KDBizException with the same message.
        try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(getModel(), Dataset.of(datasetObj), command,
                getStats())) {
            while (reader.hasNext()) {
                Object[] values = reader.next();
                // The record's value is read at index 0 and dimension members from index 1 on, in
                // selectDims order; records with a null value are skipped.
                if (values == null || values[0] == null || !inSection(values, colStart, sections)) {
                    continue;
                }
                // Copies positions 1 to colStart. Example: record [100, "E0101", "A001"] with
                // colStart 1 gives row members ["E0101"].
                String[] rowMembers = new String[colStart];
                for (int i = 0; i < colStart; i++) {
                    rowMembers[i] = (String) values[i + 1];
                }
                // The flag records whether the stored value is numeric.
                floatData.add(new FloatValue(rowMembers, values[0] instanceof Number));
            }
        } catch (Exception ex) {
            log.error("float-data-error:", ex);
            getStats().addInfo(ex.getMessage());
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 数据的浮动列成员是否落在某一浮动列组合内
     */
    private boolean inSection(Object[] values, int colStart, List<List<Set<String>>> sections) {
        // Without sections every record is kept.
        if (sections.isEmpty()) {
            return true;
        }
        for (List<Set<String>> ranges : sections) {
            boolean match = true;
            // Compares position by position and stops at the first miss. Example: section ranges
            // [{A001, A002}] accept a record whose column member is A002 and reject one with A003.
            for (int i = 0, in = ranges.size(); i < in && match; i++) {
                match = ranges.get(i).contains(values[colStart + i + 1]);
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Object getResult() {
        // The list is a new copy of floatData at the time of the call.
        return new KDFloatData(getQuery().getId(), floatIndex, new ArrayList<>(floatData));
    }
}
