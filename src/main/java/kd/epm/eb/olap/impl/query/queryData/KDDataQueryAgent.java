/*
 * Entry point for fetching cube data. Both methods validate the cube and the request, then run a
 * DataGet that shares the agent's stats. The query method also stores the fetched view on the
 * request, passes the request to ShrekQuery for further analysis and returns the view ShrekQuery
 * produces. The get method returns the fetched view directly.
 */
package kd.epm.eb.olap.impl.query.queryData;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.query.AbstractAgent;
import kd.epm.eb.olap.impl.query.getData.AbstractDataGet;
import kd.epm.eb.olap.impl.query.getData.DataGet;
import kd.epm.eb.olap.impl.query.shrek.ShrekQuery;
import kd.epm.eb.olap.impl.utils.QueryUtils;

/**
 * 查询代理
 */
public class KDDataQueryAgent extends AbstractAgent {
    public static KDDataQueryAgent get(LogStats stats){
        return new KDDataQueryAgent(stats);
    }

    private KDDataQueryAgent(LogStats stats) {
        super(stats);
    }

    /**
     *
     * 查询代理查询数据：
     * 1、get 查询，结果设置到request的view
     * 2、交给shrek 分析，返回对应的view
     *
     * @param cube
     * @param request
     * @return
     */
    public IKDQueryView query(IKDCube cube, IKDOlapRequest request){
        QueryUtils.check(cube, request);


        AbstractDataGet get = new DataGet(getStats());

        // The fetched view must be set on the request before ShrekQuery runs, because ShrekQuery
        // receives only the cube and the request.
        request.setView(get.doQuery(cube,request));

        return ShrekQuery.get(getStats()).doQuery(cube, request);
    }

    public IKDQueryView get(IKDCube cube, IKDOlapRequest request){
        QueryUtils.check(cube, request);

        AbstractDataGet get = new DataGet(getStats());

        return get.doQuery(cube,request);
    }

}
