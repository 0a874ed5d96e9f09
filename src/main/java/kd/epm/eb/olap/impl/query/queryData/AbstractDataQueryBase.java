/*
 * Base for data queries that run against an OLAP cube. It resolves a dataset parameter, asks the
 * param config for the schema, the schema parameters and the schema config, and opens a connection
 * through the driver. The param config is built lazily from the param manager, so setParamManager
 * only takes effect if it is called before the first getParamConfig call. Subclasses supply the
 * rule calculation, the MDX strategy, the result conversion and the optimization.
 */
package kd.epm.eb.olap.impl.query.queryData;

import java.util.Map;

import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Driver;
import kd.bos.algo.olap.OlapException;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.query.kd.mdx.IMdxStrategy;
import kd.epm.eb.olap.impl.query.kd.param.IParamConfig;
import kd.epm.eb.olap.impl.query.kd.param.ParamConfig;
import kd.epm.eb.olap.impl.query.kd.param.ParamManager;
import kd.epm.eb.olap.impl.query.kd.rst.IKDOlapResult;
import kd.epm.eb.olap.impl.query.param.DatasetParameter;
import kd.epm.eb.olap.impl.query.param.QueryParameter;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

/**
 * @description 获取数据抽象类
 */
public abstract class AbstractDataQueryBase extends AbstractQueryBase {

    protected ParamManager paramManager = null;

    protected void setParamManager(ParamManager paramManager) {
        this.paramManager = paramManager;
    }

    protected ParamManager getParamManager() {
        return this.paramManager;
    }

    private IParamConfig paramConfig = null;

    public IParamConfig getParamConfig() {
        // Once built, the config is kept, so later changes to the param manager do not alter what
        // is returned.
        if (this.paramConfig == null) {
            this.paramConfig = createParamConfig();
        }
        return this.paramConfig;
    }

    protected IParamConfig createParamConfig() {
        return ParamConfig.get(getParamManager());
    }

    public AbstractDataQueryBase(QueryParameter parameter,
                                 IKDCube cube,
                                 IKDOlapRequest request,
                                 ParamManager paramManager) {
        super(parameter, cube, request);
        this.paramManager = paramManager;
    }

    protected Connection openConnection() throws OlapException {
        // A null dataset id means the dataset id from the request's OLAP query is used.
        return openConnection(null);
    }

    /**
     * 初始化链接
     * 链接分为以下参数：
     * schema、含动态配置的schema、schema参数
     * @return
     */
    protected Connection openConnection(Long datasetId) throws OlapException {
        DatasetParameter datasetParam = getDatasetParam(datasetId, getCube(), getRequest());
        return Driver.openConnection(
                getParamConfig().getSchema(getParameter(), datasetParam),
                getParamConfig().getSchemaParam(getParameter(), datasetParam, getRequest()),
                getParamConfig().getSchemaConfig(getRequest()));
    }

    protected DatasetParameter getDatasetParam(Long datasetId, IKDCube cube, IKDOlapRequest request){
        Long _datasetId = datasetId;
        // Both null and zero fall back to the dataset id carried by the request's OLAP query.
        if(_datasetId == null || _datasetId == 0L){
            _datasetId = request.getOlapQuery().getDatasetId();
        }
        DatasetParameter parameter = new DatasetParameter(cube, _datasetId).builder(request);

        boolean ignDataset = PropertyUtils.isIgnDataset(request.getProperties());
        // When the dataset is ignored, the dimensions come from the query's used dimensions
        // instead of the model cache lookup by dataset id.
        if (ignDataset) {
            parameter.setDimension(request.getOlapQuery().getUseDimensions());
        }
        return parameter;
    }

    /**
     * Receives the main connection plus a map of further connections keyed by string.
     */
    protected abstract void calcRule(Connection connection,
                                     Map<String,Connection> connectionMap);

    protected abstract IMdxStrategy getMdxStrategy();

    protected abstract IKDOlapResult getResult();

    protected abstract void optimize();

}
