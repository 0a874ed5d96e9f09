/*
 * Holds a cube and a dataset id for building an OLAP connection. The dataset record is loaded
 * lazily from the cache, and the dimension list lazily from the cube's model cache. Call builder
 * to validate the id; setDimension overrides the lazy dimension lookup.
 */
package kd.epm.eb.olap.impl.query.param;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

public class DatasetParameter{

    /**
     * 数据集对象
     * @param cube
     * @param datasetId 数据集id
     */
    public DatasetParameter(IKDCube cube, Long datasetId){
       this.cube = cube;
       this.datasetId = datasetId;
    }

    private IKDCube cube = null;

    /**
     * 获取MODEL
     * @return
     */
    public IKDCube getCube(){
        return this.cube;
    }

    private Long datasetId;

    /**
     * 设置数据集id
     * @param datasetId
     */
    public void setDatasetId(Long datasetId){
        this.datasetId = datasetId;
    }

    /**
     * 获取数据集id
     * @return
     */
    public Long getDatasetId(){
        return this.datasetId;
    }

    private DynamicObject dataset = null;

    /**
     * 根据数据集id从缓存加载数据集
     * @return
     */
    public DynamicObject getDataset(){
        // Loaded on the first call and kept. If the load returns null, the field stays null and
        // the next call tries again.
        if(dataset == null){
            dataset = BusinessDataServiceHelper.loadSingleFromCache(getDatasetId(), "eb_dataset");
        }
        return dataset;
    }

    private List<Dimension> dimension = null;

    /**
     * 设置dim维度，优先
     * @param dimension
     */
    public void setDimension(List<Dimension> dimension){
        this.dimension = dimension;
    }

    /**
     * 维度设置
     * @return
     */
    public List<Dimension> getDimension(){
        // An explicitly set list takes priority. Otherwise the cube's model cache supplies the
        // dimensions for this dataset id.
        if(dimension == null){
            dimension = getCube().getModelCache().getDimensionList(getDatasetId());
        }
        return dimension;
    }

    public DatasetParameter builder(IKDOlapRequest request){

        // A missing dataset id is allowed only when the request's properties say to ignore the
        // dataset. The instance is returned so calls can be chained.
        if(datasetId == null && !PropertyUtils.isIgnDataset(request.getProperties())){
            //数据集id不能为空
            throw new KDBizException(ResManager.loadKDString("构造业务模型参数时数据集id不能为空，请检查",
                    "DatasetParameter_0", "epm-eb-olap", new Object[0]));
        }
        return this;
    }
}
