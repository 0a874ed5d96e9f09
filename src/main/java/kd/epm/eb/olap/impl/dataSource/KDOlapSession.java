/*
 * Runs queries, data saves and float queries against one cube for a session. Each call is timed
 * with a LogStats that is written to the info log when the call ends. query and get validate the
 * request and return null when the query's own check fails. Otherwise they filter members by
 * permission and hand off to KDDataQueryAgent. Saves go to CubeDataAgent and float queries to
 * DataFloatAgent.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.data.CubeDataAgent;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.query.floatData.DataFloatAgent;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;
import kd.epm.eb.olap.impl.query.queryData.KDDataQueryAgent;

/**
 * 描述: 通过会话获取缓存和查询<br>
 */
public class KDOlapSession extends AbstractKDOlapSession {

	private static final long serialVersionUID = 8114918014108349380L;

	public KDOlapSession(IKDCube cube) {
        super(cube);
    }

    @Override
    public IKDQueryView query(IKDOlapRequest request) {

        checkRequest(request);

        LogStats stats = new LogStats("budget-olap-log : ");
        stats.addInfo("begin-query. sessionId = " + getId() + "; requestId = " + request.getId());

        IKDQueryView view = null;
        try {
            // When the check fails, the method skips permission filtering and the agent and
            // returns null, while still logging the stats.
            if(request.getOlapQuery().check()) {

                // 成员是否有权限
                filterMemberPermission(request, stats);

                // 根据处理查询结果
                view = KDDataQueryAgent.get(stats).query(getCube(), request);
            }

        } catch (Throwable ex) {

            // Catching Throwable and rethrowing it compiles because the try body throws only
            // unchecked exceptions. The error is logged here, and the finally block still writes
            // the stats.
            log.error("budget-olap-log : " , ex);

            throw ex;
        }
        finally {
            stats.addInfo("end-query");

            log.info(stats.toString());
        }
        return view;
    }

    @Override
    public IKDQueryView query(IKDOlapRequest[] requests) {

        // A null or empty array yields null rather than an empty view.
        if(requests == null || requests.length == 0) {
            return null;
        }

        IKDQueryView view = null;

        try {
            if(requests.length == 1) {
                return query(requests[0]);
            }
            else {
                // The first non-null view becomes the accumulator and is changed in place. For
                // example, if A returns null, B returns 3 cells and C returns 2, the result is B's
                // view holding 5 cells.
                for(IKDOlapRequest item : requests) {
                    if(view == null) {
                        view = query(item);
                    }
                    else {
                        IKDQueryView _tmpView = query(item);
                        if(_tmpView != null) {
                            view.getCells().addAll(_tmpView.getCells());
                        }
                    }
                }
            }
        } catch (Throwable ex) {

            // A failure inside a nested query is logged there and logged again here.
            log.error("budget-olap-log : " , ex);

            throw ex;
        }

        return view;
    }

    /**
     * 函数名称: execute<br>
     * 功能描述: 更新数据<br>
     */
    @Override
    public CubeDataResult  execute(IKDOlapRequest request) {

        checkRequest(request);

        LogStats stats = new LogStats("budget-data-log : ");
        stats.addInfo("begin-execute. sessionId = " + getId() + "; requestId = " + request.getId());

        CubeDataResult  result = null;
        try {
            // This method has no catch, so save failures propagate without an error log entry,
            // though the stats are still written.
            if(request.getOlapData().check()) {

                result = CubeDataAgent.get().save(getCube(), request);

                // The end-updateData step is recorded only when the data check passed and the save
                // ran.
                stats.add("end-updateData");
            }
        } finally {
            stats.addInfo("end-execute");

            log.info(stats.toString());
        }

        return result;
    }

    @Override
    public IKDQueryView  get(IKDOlapRequest request) {
        checkRequest(request);

        LogStats stats = new LogStats("budget-olap-log : ");
        stats.addInfo("begin-getData. sessionId = " + getId() + "; requestId = " + request.getId());

        IKDQueryView view = null;
        try {
            if(request.getOlapQuery().check()) {

                // 成员是否有权限
                filterMemberPermission(request, stats);

                // Follows the same path as query but calls the agent's get.
                view = KDDataQueryAgent.get(stats).get(getCube(), request);
            }

        } catch (Throwable ex) {

            log.error("budget-olap-log : " , ex);

            throw ex;
        }
        finally {
            stats.addInfo("end-getData");

            log.info(stats.toString());
        }
        return view;
    }

    /**
     * 函数名称: floatData<br>
     * 功能描述: 浮动查询<br>
     */
    @Override
    public Map<String, List<List<FloatValue>>>  floatData(IKDOlapRequest request) {
        checkRequest(request);

        LogStats stats = new LogStats("budget-olap-log : ");
        stats.addInfo("begin-floatData. sessionId = " + getId() + "; requestId = " + request.getId());

        IKDQueryView view = null;
        try {
           // No query check or permission filter runs before the float query.
           view = DataFloatAgent.get(stats).floatData(getCube(), request);

        } catch (Throwable ex) {

            log.error("budget-olap-log : " , ex);

            throw ex;
        }
        finally {
            stats.addInfo("end-floatData.");

            log.info(stats.toString());
        }
        return view.getFloat();
    }

    @Override
    public Map<MembersKey, Object[]> drill(IKDOlapRequest request) {

        // Drilling is not served by this session and always yields null.
        return null;
    }

}
