/*
 * Plugs a Shrek-specific parameter configuration into the KD data query thread. Construction
 * passes straight to the parent, and only createParamConfig is overridden, so whatever the parent
 * builds through it comes from ShrekParamConfig.
 */
package kd.epm.eb.olap.impl.query.shrek;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.query.kd.KDDataQueryThread;
import kd.epm.eb.olap.impl.query.kd.param.IParamConfig;
import kd.epm.eb.olap.impl.query.kd.param.ParamManager;
import kd.epm.eb.olap.impl.query.param.QueryParameter;
import kd.epm.eb.olap.impl.query.shrek.param.ShrekParamConfig;

/**
 * 小云雀 数据查询
 */
public class ShrekDataQueryThread extends KDDataQueryThread {

    public ShrekDataQueryThread(QueryParameter parameter,
                                IKDCube cube,
                                IKDOlapRequest request,
                                ParamManager paramManager){
        super(parameter,cube,request,paramManager);
    }


    @Override
    protected IParamConfig createParamConfig(){
        // Each call returns a new ShrekParamConfig bound to this thread's ParamManager.
        return ShrekParamConfig.get(getParamManager());
    }
}
