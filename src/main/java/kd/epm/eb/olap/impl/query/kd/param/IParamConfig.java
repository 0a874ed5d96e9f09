/*
 * Declares what a query parameter configuration must supply to build and check an OLAP query. This
 * covers the schema stream and its dynamic parameters, the OlapConfig for a request, an input
 * checker, properties and single parameter values. It also exposes flags that tell, per dimension
 * or for the entity, whether optimisation applies.
 */
package kd.epm.eb.olap.impl.query.kd.param;

import java.io.InputStream;
import java.util.Map;

import kd.bos.algo.olap.OlapConfig;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.impl.query.param.DatasetParameter;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

public interface IParamConfig {
    /**
     * 获取数据模型的描述信息
     * @param param
     * @param dataset
     * @return
     */
    InputStream getSchema(QueryParameter param, DatasetParameter dataset);

    /**
     * 表名，schema名等包含动态信息的数据
     */
    Map getSchemaParam(QueryParameter param,DatasetParameter dataset,IKDOlapRequest request);

    /**
     * 从schema.xml中取值的动态参数
     * @return
     */
    Map getSchemaParams();

    /**
     * 一些配置
     */
    OlapConfig getSchemaConfig(IKDOlapRequest request);

    /**
     * 用于判断传入参数是否有问题
     * @return
     */
    IParamCheck getCheck();

    /**
     * 属性
     */
    IKDProperties getProperties();

    String getParamValue(String key);
    
    /**
     * 根据维度的number判断是否需要mapping
     * @param dimensionNumber
     * @return
     */
    boolean hasOptimizeDimension(String dimensionNumber);
    
    boolean hasOptimizeDimensionBySN(String dimensionSn);
     
    boolean hasOptimizeEntity();

}
