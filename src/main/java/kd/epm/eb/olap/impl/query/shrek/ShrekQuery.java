/*
 * Query entry point for Shrek built on KDDataQuery. It tags the request with the CONTROL_SHREK
 * property, then hands control to the parent's query flow. The two factory overrides supply
 * Shrek-specific tasks: one for the main data query and one for the other-data query.
 */
package kd.epm.eb.olap.impl.query.shrek;

import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.query.kd.KDDataQuery;
import kd.epm.eb.olap.impl.query.kd.param.ParamManager;
import kd.epm.eb.olap.impl.query.param.QueryParameter;
import kd.epm.eb.olap.impl.query.queryData.AbstractDataQueryBase;
import kd.epm.eb.olap.impl.query.queryData.AbstractQueryBase;

public class ShrekQuery extends KDDataQuery {

    /**
     * Static factory; each call returns a new instance.
     */
    public static ShrekQuery get(LogStats timeCheck) {
        return new ShrekQuery(timeCheck);
    }

    public ShrekQuery(LogStats timeCheck) {
        super(timeCheck);
    }

    @Override
    public IKDQueryView doQuery(IKDCube cube, IKDOlapRequest request) {
        //标记是小云雀
        request.getProperties().setPropertyValue("CONTROL_SHREK", KDValue.valueOf(BgConstant.TRUE_STR));
        // The flag is set before delegating, so anything the parent's doQuery reads from the
        // request already sees it.
        return super.doQuery(cube, request);
    }

    @Override
    protected AbstractDataQueryBase getQueryTask(QueryParameter parameter,
                                                 IKDCube cube,
                                                 IKDOlapRequest request,
                                                 ParamManager paramManager) {
        // The main data task shares the caller's ParamManager, from which it builds its
        // ShrekParamConfig.
        return new ShrekDataQueryThread(parameter, cube, request, paramManager);
    }


    @Override
    protected AbstractQueryBase getQueryOtherTask(QueryParameter parameter,
                                              IKDCube cube,
                                              IKDOlapRequest request) {
        // The other-data task takes no ParamManager and builds its select from the request context
        // alone.
        return new ShrekOtherDataQueryThread(parameter,cube, request);
    }

}
