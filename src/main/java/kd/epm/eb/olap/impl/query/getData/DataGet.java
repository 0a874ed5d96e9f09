/*
 * Runs a get-data query in four steps: resolve members, build one task per query area, run all
 * tasks on the OLAP pool under the caller's request context, and fold the results into one query
 * view. Plain cell lists are appended to the view, while float-area results are merged separately.
 * Any failure during execution is logged and rethrown as a business exception, and the run's
 * statistics are logged in every case.
 */
package kd.epm.eb.olap.impl.query.getData;

import java.util.ArrayList;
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
import kd.epm.eb.olap.impl.query.floatData.KDFloatData;
import kd.epm.eb.olap.impl.query.task.AbstractBaseTask;

import org.jetbrains.annotations.NotNull;

public class DataGet extends AbstractDataGet {


    public DataGet(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * 查询各查询区域的维度成员，再并发执行取数任务并合并结果。
     *
     * @param cube    多维模型对象
     * @param request 查询参数对象
     */
    @Override
    public IKDQueryView doQuery(IKDCube cube, IKDOlapRequest request) {
        final IKDQueryView view = new KDQueryView(cube);

        // This run's statistics go to a local collector with its own prefix, and the finally block
        // logs it.
        final LogStats stats = new LogStats("budget-olap-log : ");
        stats.addInfo("begin-getData.");

        // An absent or empty query list ends the call early with an empty view, and no tasks are
        // built.
        if (request.getOlapQuery() == null || request.getOlapQuery().getQueries().isEmpty()) {
            stats.addInfo("end getData(olapQuery is null or queries is null).");
            return view;
        }

        writeRequestLog(request);

        final Map<String, List<Map<String, Set<Long>>>> areaMemberMap = getMembers(cube, request);
        List<AbstractBaseTask> threads = getTasks(cube, request, areaMemberMap);

        try {
            if (threads != null && !threads.isEmpty()) {

                final List<Future<Object>> results = new ArrayList<>();
                // The caller's request context is captured once and passed with every submission
                // to the pool.
                final RequestContext context = RequestContext.getOrCreate();
                // The latch is sized to the number of tasks and handed to each task before
                // submission. Waiting on it keeps result collection from starting until the tasks
                // have released it.
                final CountDownLatch cdl = new CountDownLatch(threads.size());

                for (AbstractBaseTask task : threads) {
                    task.setCdl(cdl);
                    Future<Object> future = OlapThreadPools.getOlapQueryPool().submit(task, context);
                    if (future != null) {
                        results.add(future);
                    }
                }
                cdl.await();
                List<IKDCell> cells;
                final int size = results.size();
                for (int i = 0; i < size; i++) {
                    Future<Object> future = results.get(i);
                    // Future.get rethrows a task's failure as an exception, which the catch below
                    // turns into a KDBizException.
                    Object result = future.get();
                    // Results that are neither a list nor float data are skipped without error.
                    if (result instanceof List) {
                        cells = (List<IKDCell>) result;
                        view.addCells(cells);

                    } else if (result instanceof KDFloatData) {
                        view.mergeFloat((KDFloatData) result);
                    }

                }
            }
        } catch (Exception ex) {
            log.error("budget-olap-log : ", ex);
            throw new KDBizException(ResManager.loadResFormat("数据查询失败，(%1)",
                    "AbstractKDDataGet_0", "epm-eb-olap", (ex.getMessage() != null ? ex.getMessage() : "")));
        } finally {
            // This runs on success and on failure alike, so the cell count is logged even when the
            // query throws.
            stats.addInfo("out-getData-size" + view.getCells().size());
            stats.addInfo("end-getData.");
            log.info(stats.toString());
        }

        return view;

    }

    @Override
    protected List<AbstractBaseTask> getTasks(@NotNull IKDCube cube, @NotNull IKDOlapRequest request, @NotNull Map<String, List<Map<String, Set<Long>>>> areaMemberMap) {
        return super.getTasks(cube, request, areaMemberMap);
    }

    /**
     * Delegates to AbstractDataGet, which builds a GetTaskThread.
     */
    @Override
    protected AbstractBaseTask getCallable(@NotNull IKDCube cube, @NotNull IKDOlapRequest request, IOlapQuery olapQuery, IKDQuery query, Map<String, Set<Long>> memberMap) {
        return super.getCallable(cube, request, olapQuery, query, memberMap);
    }
}
