/*
 * Builds a flat list of query tasks from a per-area map of member selections. getTasks walks
 * areaMemberMap, where each key names an area query and each value lists one member map per
 * request in that area. For every non-empty member map it asks the subclass's getCallable for a
 * task. A task that is a FloatTaskThread also gets the float row at the same list position and the
 * query's float column section. Each task added gets this object's LogStats. Subclasses supply
 * getMembers to build the map and getCallable to build each task.
 */
package kd.epm.eb.olap.impl.query;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.query.task.AbstractBaseTask;
import kd.epm.eb.olap.impl.query.task.FloatTaskThread;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class AbstractGFData extends AbstractKDData {

    public AbstractGFData(@NotNull LogStats stats) {
        super(stats);
    }

    protected List<AbstractBaseTask> getTasks(@NotNull IKDCube cube, @NotNull IKDOlapRequest request,
                                              @NotNull Map<String, List<Map<String, Set<Long>>>> areaMemberMap) {
        List<AbstractBaseTask> threads = new LinkedList<>();

        for (Map.Entry<String, List<Map<String, Set<Long>>>> entry : areaMemberMap.entrySet()) {
            String areaKey = entry.getKey();
            List<Map<String, Set<Long>>> areas = entry.getValue();
            // An area with no member maps produces no task, so it may also be absent from the
            // query's float rows.
            if (areas == null || areas.isEmpty()) {
                continue;
            }

            // 每个区域下都可能有多个请求
            int size = areas.size();
            for (int index = 0; index < size; index++) {
                Map<String, Set<Long>> memberMap = areas.get(index);
                // Skipping an empty map still advances index, so later maps keep their list
                // position for the float row pairing below.
                if (memberMap == null || memberMap.isEmpty()) {
                    continue;
                }

                // The area key selects the query, so every member map of one area shares the same
                // IKDQuery.
                IKDQuery query = request.getOlapQuery().getQuery(areaKey);
                AbstractBaseTask callable = getCallable(cube, request, request.getOlapQuery(), query, memberMap);
                // The list position doubles as the float row index: member map 2 pairs with
                // query.getFloatRows().get(2). The two lists must therefore stay aligned, since a
                // shorter float row list throws IndexOutOfBoundsException here.
                if (callable instanceof FloatTaskThread) {
                    ((FloatTaskThread) callable).setFloatIndex(index);
                    ((FloatTaskThread) callable).setRows(Arrays.asList(query.getFloatRows().get(index)));
                    ((FloatTaskThread) callable).setFloatColSection(query.getFloatColSection());
                }
                callable.setStats(this.getStats());
                threads.add(callable);
            }
        }

        return threads;
    }

    /**
     * 构建计算任务
     */
    protected abstract AbstractBaseTask getCallable(@NotNull IKDCube cube, @NotNull IKDOlapRequest request,
                                                    @NotNull IOlapQuery olapQuery, @NotNull IKDQuery query, Map<String, Set<Long>> memberMap);

    protected abstract Map<String, List<Map<String, Set<Long>>>> getMembers(@NotNull IKDCube cube,
                                                                            @NotNull IKDOlapRequest request);
}
