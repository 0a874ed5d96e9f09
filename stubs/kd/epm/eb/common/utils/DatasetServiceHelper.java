/*
 * Stand-in for the sibling module's dataset services (kd.epm.eb.common.utils.DatasetServiceHelper): datasets from the
 * seed models' "datasets"; dataset records (eb_dataset) from the entity store.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;

import java.util.ArrayList;
import java.util.List;

public final class DatasetServiceHelper {
    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    public static List<Dataset> getAllDatasets(Long modelId) {
        return ModelCacheContext.seedCache(modelId).getDatasets();
    }

    public static Long[] queryDatasetIds(Long modelId) {
        return getAllDatasets(modelId).stream().map(Dataset::getId).toArray(Long[]::new);
    }

    /** Ids of the model's datasets that use the dimension. */
    public static List<Long> queryDatasetIds(Long modelId, Long dimensionId) {
        List<Long> ids = new ArrayList<>();
        for (Dataset dataset : getAllDatasets(modelId)) {
            for (Dimension dimension : ModelCacheContext.getOrCreate(modelId).getDimensionList(dataset.getId())) {
                if (dimension.getId() != null && dimension.getId().equals(dimensionId))
                    ids.add(dataset.getId());
            }
        }
        return ids;
    }

    public static DynamicObject loadDatasets(Long datasetId) {
        return BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");
    }

    public static DynamicObjectCollection loadDatasets(Long[] datasetIds) {
        DynamicObjectCollection records = new DynamicObjectCollection();
        for (Long id : datasetIds) {
            DynamicObject record = loadDatasets(id);
            if (record != null)
                records.add(record);
        }
        return records;
    }

    public Dataset getDataSet(Long datasetId) {
        Long modelId = datasetId == null ? null : ModelCacheContext.modelIdOf("datasets", datasetId);
        return modelId == null ? Dataset.of(loadDatasets(datasetId)) : ModelCacheContext.seedCache(modelId).getDataset(datasetId);
    }

    public Long getBizModelIdByDataSetId(Long datasetId) {
        Long modelId = ModelCacheContext.modelIdOf("datasets", datasetId);
        return modelId == null ? null : ModelCacheContext.getOrCreate(modelId).getBusModelByDataSet(datasetId);
    }
}
