/*
 * Runs a float query from start to finish: it resolves float members through getMembers, builds
 * tasks with getTasks, runs them on the OLAP query pool and merges their results into a
 * KDQueryView. List results are added as cells, and KDFloatData results are merged as float data.
 * When includeNoLeaf was raised, the float data is filtered against the recorded ranges, and then
 * after sorts every float area. Failures are rethrown as KDBizException, and output sizes are
 * logged in every case.
 */
package kd.epm.eb.olap.impl.query.floatData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.OlapThreadPools;
import kd.epm.eb.olap.impl.query.KDQueryView;
import kd.epm.eb.olap.impl.query.task.AbstractBaseTask;

import org.jetbrains.annotations.NotNull;

public class DataFloat extends AbstractDataFloat {

    public DataFloat(@NotNull LogStats stats) {
        super(stats);
    }

    @Override
    protected AbstractBaseTask getCallable(@NotNull IKDCube cube, @NotNull IKDOlapRequest request, IOlapQuery olapQuery,
            IKDQuery query, Map<String, Set<Long>> memberMap) {
        return super.getCallable(cube, request, olapQuery, query, memberMap);
    }

    @Override
    public IKDQueryView doQuery(@NotNull IKDCube cube, @NotNull IKDOlapRequest request) {
        IKDQueryView view = new KDQueryView(cube);
        // This log is separate from getStats(); it gathers the output sizes and is written once in
        // the finally block.
        LogStats stats = new LogStats("budget-olap-log : ");
        stats.addInfo("begin-float-Data.");

        // With no queries, the empty view is returned before any member resolution or task runs.
        if (request.getOlapQuery() == null || request.getOlapQuery().getQueries().isEmpty()) {
            stats.addInfo("end getData(olapQuery is null or queries is null).");
            return view;
        }

        writeRequestLog(request);

        Map<String, List<Map<String, Set<Long>>>> floatMemberMap = getMembers(cube, request);

        List<AbstractBaseTask> threads = getTasks(cube, request, floatMemberMap);

        try {
            if (threads != null && !threads.isEmpty()) {
                List<Future<Object>> results = new ArrayList<>();
                RequestContext requestContext = RequestContext.getOrCreate();
                // Every task gets the same latch, sized to the task count, and the caller's
                // request context is passed to the pool with each submission.
                CountDownLatch cdl = new CountDownLatch(threads.size());

                // 提交到队列执行
                for (AbstractBaseTask callable : threads) {
                    callable.setCdl(cdl);
                    Future<Object> future = OlapThreadPools.getOlapQueryPool().submit(callable, requestContext);
                    if (future != null) {
                        results.add(future);
                    }
                }
                // After the latch opens, futures are read in submission order; future.get rethrows
                // a task failure as ExecutionException, which the catch below wraps.
                cdl.await();
                int resultCount = results.size();
                for (int i = 0; i < resultCount; i++) {
                    Future<Object> future = results.get(i);
                    Object result = future.get();// 把线程执行结果放到view里，后续返回客户端。
                    if (result instanceof List) {
                        List<IKDCell> cells = (List<IKDCell>)result;
                        view.addCells(cells);
                    } else if (result instanceof KDFloatData) {
                        view.mergeFloat((KDFloatData)result);
                    }
                }

                // 过滤数据
                if (isIncludeNoLeaf()) { // 存在大级次范围拆分。
                    filterFloatData(cube, request, view.getFloat());
                }
            }

            after(view);
        } catch (Exception ex) {
            // Any failure, including an interrupted await, is logged and rethrown with the
            // original message, or an empty string when there is none.
            log.error("budget-olap-log : ", ex);
            throw new KDBizException(ResManager.loadResFormat("数据查询失败，(%1)", "AbstractKDDataGet_0", "epm-eb-olap",
                    new Object[]{ex.getMessage() != null ? ex.getMessage() : ""}));
        } finally {
            // Runs even after a failure, logging the sizes of whatever float data the view holds
            // at that point.
            for (Map.Entry<String, List<List<FloatValue>>> entry : view.getFloat().entrySet()) {
                stats.addInfo(" out-floatKey = " + entry.getKey() + "; dataAreaSize = " + entry.getValue().size());

                int areaCount = entry.getValue().size();
                for (int i = 0; i < areaCount; i++) {
                    List<FloatValue> floatData = entry.getValue().get(i);
                    stats.addInfo(" out-floatIndex = " + i + "; floatDataSize = " + floatData.size());
                }
            }
            stats.addInfo("end-float-Data.");
            log.info(stats.toString());
        }
        return view;
    }

    /**
     * Sorts each float area in ascending order, comparing member numbers column by column until
     * one differs; [A,B] sorts before [A,C], and identical arrays compare as 0. The loop length
     * comes from the first value's array, so values in an area need equal lengths. Runs after
     * filtering, so generated combinations are ordered along with the real rows.
     */
    protected void after(IKDQueryView view) {
        if (view == null) {
            return;
        }

        String floatKey;
        List<List<FloatValue>> floatArea;
        List<FloatValue> floatData;
        int count;

        for (Map.Entry<String, List<List<FloatValue>>> entry : view.getFloat().entrySet()) {
            floatKey = entry.getKey();
            floatArea = entry.getValue();
            count = floatArea.size();

            for (int i = 0; i < count; i++) {
                floatData = floatArea.get(i);
                Collections.sort(floatData, (o1, o2) -> {
                    // 升序排
                    int diff = 0;
                    int idx = 0;
                    int len = o1.getFloatValue().length;
                    while (idx < len && diff == 0) {
                        diff = o1.getFloatValue()[idx].compareTo(o2.getFloatValue()[idx]);
                        idx++;
                    }
                    return diff;
                });

                getStats().addInfo(
                        " after merge floatKey = " + floatKey + "; index = " + i + "; size = " + floatData.size());
            }
        }
    }
}
