/*
 * Executes an OLAP data query in two passes, first for leaf organisation members and then for
 * non-leaf ones, and collects all returned cells into one view. Before the passes it may load an
 * organisation relation, and it initialises business rules and builds shared query parameters.
 * Each pass splits the request by organisation into copies of at most 20 org numbers, or one copy
 * for a small single query, and wraps each copy in a query task. On the leaf pass an extra task is
 * added for text, date or enum metrics. Tasks run serially or in parallel batches of 12, and the
 * leaf pass can then save the gathered cells back to the cube.
 */
package kd.epm.eb.olap.impl.query.kd;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.OlapThreadPools;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.CubeDataAgent;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.execute.BizRuleManager;
import kd.epm.eb.olap.impl.query.AbstractKDData;
import kd.epm.eb.olap.impl.query.KDQueryView;
import kd.epm.eb.olap.impl.query.kd.param.ParamManager;
import kd.epm.eb.olap.impl.query.param.QueryParameter;
import kd.epm.eb.olap.impl.query.queryData.AbstractDataQueryBase;
import kd.epm.eb.olap.impl.query.queryData.AbstractQueryBase;
import kd.epm.eb.olap.impl.utils.OlapUtils;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

public class KDDataQuery extends AbstractKDData {

    private static final Log log = LogFactory.getLog(KDDataQuery.class);

    public static KDDataQuery get(LogStats stats) {
        return new KDDataQuery(stats);
    }

    public KDDataQuery(LogStats stats) {
        super(stats);
    }

    @Override
    public IKDQueryView doQuery(IKDCube cube, IKDOlapRequest request) {
        getStats().addInfo("begin doQuery.");
        IKDQueryView view = new KDQueryView(cube);

        if (request.getOlapQuery() == null
                || request.getOlapQuery().getQueries().isEmpty()) {
            getStats().addInfo("end doQuery(olapQuery is null or queries is null).");

            return view;
        }

        // When RELATION_SCHEMA_ID is set, its string value must parse as a long. This runs before
        // the try block, so a parse failure is not wrapped.
        IKDValue relation = request.getProperties().getPropertyValue("RELATION_SCHEMA_ID");
        // 此属性存在
        if (relation != null) {

            // getRequests later keeps only the org numbers in the relation's org set when the
            // relation reports one, so the relation must be loaded first.
            request.getOlapQuery().getRelation()
                    .loadRelation(Long.parseLong(relation.getString()), getStats());
        }

        BizRuleManager.getInstance().initBizRules(request, cube);
        getStats().add("end-BizRuleManager-initBizRules.");

        // The parameters are built once and shared by the task of every org chunk in both passes.
        final ParamManager olapParams = ParamManager.get().initParams(cube, request);

        getStats().add("end-ParamManager-initParams.");


        try {

            // The leaf pass runs first and is the only one given isDetail true, so only its cells
            // can be saved. The non-leaf pass then adds its cells to the same view.
            List<Callable<CubeDataResult>> tasks = getQueries(cube, request, olapParams, true);
            doQuery(cube, request, tasks, view, true);

            getStats().add("end-doQuery-leaf. size = " + tasks.size());

            tasks = getQueries(cube, request, olapParams, false);

            doQuery(cube, request, tasks, view, false);

            getStats().add("end-doQuery-noleaf. size = " + tasks.size());

            return view;

        } catch (Exception ex) {
            // Every exception, including a KDBizException from either pass, is logged and rethrown
            // as a new KDBizException that carries only the message.
            log.error("budget-olap-log : ", ex);
            throw new KDBizException(ResourceUtils.loadString("%1", "KDDataQuery_2", "epm-eb-olap", ex.getMessage()));
        }
    }

    /**
     * Builds one task per org-chunked request from getRequests and pairs each with the org set at
     * the same index. On the leaf pass it appends a task for text, date or enum metrics when
     * hasOtherData finds one. Null inputs give an empty list.
     */
    protected List<Callable<CubeDataResult>> getQueries(IKDCube cube, IKDOlapRequest request, ParamManager paramManager, boolean isLeaf) {
        List<Callable<CubeDataResult>> queries = new LinkedList<>();
        if (cube == null || request == null || paramManager == null) {
            return queries;
        }
        // 执行单位
        List[] result = getRequests(cube, request, isLeaf);
        List<IKDOlapRequest> requests = result[0];
        List<Set<String>> refOrgUnits = result[1];
        // As a side effect, hasOtherData also marks those metric members as ignored on the
        // original request's queries.
        final boolean hasOtherMetric = hasOtherData(cube, request);
        final int size = requests.size();


        for (int i = 0; i < size; i++) {
            QueryParameter param = createQueryParam();
            param.setLeaf(isLeaf);
            param.setRefOrgUnits(refOrgUnits.get(i));

            AbstractQueryBase callable = getQueryTask(param, cube, requests.get(i), paramManager);

            queries.add(callable);
        }
        if (isLeaf && hasOtherMetric) {// 增加其它数据查询线程。
            // The other-data task gets the whole original request, not an org chunk, and a fresh
            // parameter with no leaf flag or org set.
            AbstractQueryBase callable = getQueryOtherTask(createQueryParam(), cube, request);
            queries.add(callable);
        }
        return queries;
    }

    protected AbstractDataQueryBase getQueryTask(QueryParameter param, IKDCube cube, IKDOlapRequest request, ParamManager paramManager) {
        return new KDDataQueryThread(param, cube, request, paramManager);
    }

    protected AbstractQueryBase getQueryOtherTask(QueryParameter param, IKDCube cube, IKDOlapRequest request) {
        return new KDOtherDataQueryThread(param, cube, request);
    }


    /**
     * Returns two index-aligned lists, which getQueries reads by position: slot 0 holds request
     * copies restricted to an org set, and slot 1 holds the same org sets.
     */
    protected List[] getRequests(IKDCube cube, IKDOlapRequest request, boolean isLeaf) {
        List[] result = new List[2];

        final List<IKDOlapRequest> requests = Lists.newLinkedList();
        final List<Set<String>> refOrgUnits = Lists.newLinkedList();

        result[0] = requests;
        result[1] = refOrgUnits;

        // This is the number of org numbers per request copy, and also the count above which a
        // small single query is kept whole.
        final int orgSize = 20;

        final Set<String> numbers = Sets.newLinkedHashSet();

        Dimension orgDim = cube.getModelCache().getDimension(SysDimensionEnum.Entity.getNumber());
        // When orgView is null, members are looked up on the entity dimension directly.
        View orgView = orgDim.getView(request.getOlapQuery().getViews().get(SysDimensionEnum.Entity.getNumber()));
        Set<String> orgRel = null;
        if (request.getOlapQuery().getRelation().hasOrgRelation()) {
            orgRel = request.getOlapQuery().getRelation().getOrgRelation();
        }

        final int size = request.getOlapQuery().getQueries().size();
        IKDQuery query;


        for (int i = 0; i < size; i++) {

            query = request.getOlapQuery().getQueries().get(i);
            final Set<String> orgNumbers = query.getMemberNums(SysDimensionEnum.Entity.getNumber());
            if (orgNumbers == null || orgNumbers.isEmpty()) {
                continue;
            }

            // Org numbers from all queries are gathered into one insertion-ordered set, so an org
            // named by several queries appears once. Members that are unknown, outside the
            // relation, or whose leaf state differs from isLeaf are dropped.
            for (String orgNumber : orgNumbers) {
                if (orgRel != null && !orgRel.contains(orgNumber)) {
                    continue;
                }
                final Member member = orgView != null ? orgView.getMember(orgNumber) : orgDim.getMember(orgNumber);
                // 有些成员，不走此任务
                if (member == null || member.isLeaf() != isLeaf) {
                    continue;
                }

                numbers.add(orgNumber);
            }
        }

        if (!numbers.isEmpty()) {

            // 单个查询且笛卡尔积较小时，不按组织拆分请求
            if (numbers.size() > orgSize && isLeaf && request.getOlapQuery().getQueries().size() == 1) {
                // Example: one leaf query naming 45 orgs over dimensions of 45, 10 and 200 members
                // gives a product of 90,000, which is below 100,000, so one copy with all 45 orgs
                // is returned. With two queries, or with 20 orgs or fewer, this shortcut is
                // skipped.
                if (calcDescartes(request.getOlapQuery().getQueries().get(0)) < 100000) {
                    requests.add(request.copy(numbers));
                    refOrgUnits.add(numbers);
                    return result;
                }
            }

            // Otherwise orgs are chunked in insertion order, so 45 orgs give copies of 20, 20 and
            // 5. An empty set gives no requests, and the pass then builds no org tasks.
            final List<List<String>> partition = Lists.partition(Lists.newArrayList(numbers), orgSize);

            for (List<String> tmpSet : partition) {

                requests.add(request.copy(new HashSet<>(tmpSet)));

                refOrgUnits.add(new HashSet<>(tmpSet));
            }
        }

        return result;
    }

    /**
     * Multiplies the member counts of all dimensions in the query, and a query with no dimensions
     * gives 1. A product that has wrapped negative is clamped to Long.MAX_VALUE, so it fails the
     * 100,000 check.
     */
    private Long calcDescartes(IKDQuery ikdQuery) {
        List<kd.epm.eb.common.model.Dimension> dimension = ikdQuery.getDimension();
        long descartes = 1;
        for (kd.epm.eb.common.model.Dimension dim : dimension) {
            descartes *= dim.getMembers().size();
        }
        if (descartes < 0) {//超过了long的最大值，进行修正
            return Long.MAX_VALUE;
        }
        return descartes;
    }


    /**
     * 是否存在文本型或者日期型或者枚举的度量成员，存在时将其标记为忽略
     *
     * @param cube    多维模型
     * @param request 操作参数
     * @return true 存在，false 不存在
     */
    protected boolean hasOtherData(IKDCube cube, IKDOlapRequest request) {
        // A null cube or request, or a model without a metric dimension, gives false without
        // marking anything.
        if (cube == null || request == null) {
            return false;
        }
        Dimension metric = cube.getModelCache().getDimension(SysDimensionEnum.Metric.getNumber());
        if (metric == null) {
            return false;
        }

        Member member = null;
        boolean found = false;

        for (IKDQuery query : request.getOlapQuery().getQueries()) {
            for (kd.epm.eb.common.model.Dimension dimension : query.getDimension()) {
                if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                    for (kd.epm.eb.common.model.Member dimMember : dimension.getMembers()) {
                        // Members are matched by id in the cached metric dimension, and ids not
                        // found there are skipped and left unmarked.
                        member = metric.getMember(dimMember.getId());
                        if (member == null) {
                            continue;
                        }
                        // 文本、日期、枚举类型的度量
                        if (MetricDataTypeEnum.TEXT.getIndex().equals(member.getDatatype())
                                || MetricDataTypeEnum.DATE.getIndex().equals(member.getDatatype())
                                || MetricDataTypeEnum.ENUM.getIndex().equals(member.getDatatype())) {

                            // Scanning continues after a match, so every text, date or enum metric
                            // member across all queries is marked, not only the first.
                            found = true;
                            dimMember.setIgnore(true);
                        }
                    }
                }
            }
        }

        return found;
    }

    protected QueryParameter createQueryParam() {
        return new QueryParameter();
    }


    /**
     * Runs the tasks, adds each successful result's cells to the view, and on the detail pass may
     * save them. It does nothing when there are no tasks or the view is null.
     */
    protected void doQuery(IKDCube cube, IKDOlapRequest request, List<Callable<CubeDataResult>> tasks, IKDQueryView view, boolean isDetail) {
        if (tasks == null || tasks.isEmpty() || view == null) {
            return;
        }

        boolean serial = false;
        // 是否串行执行
        IKDValue value = request.getProperties().getPropertyValue("CONTROL_SERIAL");

        // Only a value that parses as "true", ignoring case, turns on serial mode.
        if (value != null) {
            serial = Boolean.parseBoolean(value.getString());
        }

        boolean check, hasCompareViewValue = false;

        try {
            check = true;

            getStats().addInfo("begin-calc-tasks.");

            // A single task is also called directly on the current thread and skips the pool.
            if (serial || tasks.size() == 1) {

                final int size = tasks.size();
                for (int i = 0; i < size; i++) {

                    CubeDataResult result = tasks.get(i).call();
                    // A failed result is left out of the view and clears check, which later skips
                    // the value comparison before saving.
                    if (result.getResult() == CubeDataResult.SUCCEED) {
                        view.addCells(result.getCells());
                    } else {
                        check = false;
                    }
                }

            } else if (tasks.size() > 1) {
                final List<Future<CubeDataResult>> futures = new LinkedList<>();
                // Example: 30 tasks form batches of 12, 12 and 6, and each batch runs to
                // completion before the next is submitted.
                final int batchSize = 12;
                List<List<Callable<CubeDataResult>>> groupTasks = Lists.newLinkedList();
                List<Callable<CubeDataResult>> batchTasks = Lists.newArrayListWithCapacity(batchSize);

                for (Callable task : tasks) {
                    batchTasks.add(task);
                    if (batchTasks.size() >= batchSize) {
                        groupTasks.add(batchTasks);
                        batchTasks = Lists.newArrayListWithCapacity(batchSize);
                    }
                }
                if (!batchTasks.isEmpty()) {
                    groupTasks.add(batchTasks);
                }

                for (List<Callable<CubeDataResult>> batch : groupTasks) {
                    futures.clear();
                    // 分组执行tasks，采取栅栏与状态变量控制，循环等待每组执行结束，才会开始下一组
                    CountDownLatch cdl = new CountDownLatch(batch.size());
                    // Each batch gets its own latch sized to its task count, and the latch is set
                    // on every task before any of them is submitted.
                    for (Callable task : batch) {
                        ((AbstractQueryBase) task).setCdl(cdl);
                    }

                    for (Callable task : batch) {
                        final Future<CubeDataResult> future = OlapThreadPools.getFixOlapQueryPool().submit(task);
                        if (future != null) {
                            futures.add(future);
                        }
                    }

                    cdl.await();

                    int size = futures.size();
                    for (int i = 0; i < size; i++) {

                        final Future<CubeDataResult> future = futures.get(i);
                        if (future != null) {
                            // Future.get surfaces a task's exception, which falls into the generic
                            // catch below.
                            CubeDataResult result = future.get();
                            if (result.getResult() == CubeDataResult.SUCCEED) {
                                view.addCells(result.getCells());
                            } else {
                                check = false;
                            }
                        }
                    }
                }
            }

            getStats().add("end-calc-tasks.");

            hasCompareViewValue = check;

            //save
            boolean hasSave = PropertyUtils.isSaveData(request.getProperties());

            // Saving happens only on the detail pass, and only when the request properties ask for
            // it.
            if (isDetail && hasSave) {
                getStats().addInfo("begin-save-cells.");

                // The save is told not to ignore calculation but to skip text, permission checks
                // and data locks. It also carries trace ids derived from the request id.
                IKDProperties properties = request.getProperties();
                // 设置控制
                properties.setPropertyValue("IGNORE_SAVE_CALC", KDValue.valueOf(Boolean.FALSE.toString()));
                properties.setPropertyValue("IGNORE_SAVE_TEXT", KDValue.valueOf(Boolean.TRUE.toString()));
                properties.setPropertyValue("IGNORE_PERM_SAVE", KDValue.valueOf(Boolean.TRUE.toString()));
                properties.setPropertyValue("IGNORE_DATA_LOCK", KDValue.valueOf(Boolean.TRUE.toString()));
                properties.setPropertyValue("traceId", KDValue.valueOf(JSON.toJSONString(ShrekIdCodeUtils.getDefaultIdCodes(request.getId(),getStats()))));

                // The view's cells at this point are those added by this pass, since the leaf pass
                // runs first on a fresh view.
                IOlapData olapData = request.from(request.getOlapQuery(), view.getCells());
                if (hasCompareViewValue) {
                    // 所有任务均成功时进行数据校验
                    OlapUtils.compareValue(olapData, request.getView(), getStats());
                }

                CubeDataAgent.get().save(cube, olapData, properties, getViewIds(request));

                getStats().add("end-save-cells.");
            }

        } catch (KDBizException ex) {
            // Business exceptions, including any from the save, pass through unchanged. Other
            // exceptions are logged and wrapped with the aggregation-failure message.
            throw ex;
        } catch (Exception ex) {
            log.error("budget-olap-log : ", ex);

            throw new KDBizException(ResManager.loadResFormat("数据聚合失败(%1)，请联系管理员。",
                    "KDDataQuery_1", "epm-eb-olap", ex.getMessage()));
        }
    }
}
