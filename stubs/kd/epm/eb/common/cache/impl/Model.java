/*
 * Stand-in for the sibling module's cached model (kd.epm.eb.common.cache.impl.Model): id, number, name, the cube
 * number (seed "shrekCubeNumber", else the number) and "modelByEB" (absent: false).
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.ModelCacheContext;

public class Model extends BaseCache {
    private final String cubeNumber;
    private final boolean modelByEB;

    public Model(Long id, String number, String name, String cubeNumber, boolean modelByEB) {
        super(id, number, name);
        this.cubeNumber = cubeNumber == null ? number : cubeNumber;
        this.modelByEB = modelByEB;
    }

    /** From a model record (id, number, name, shrekCubeNumber, modelByEB). */
    public static Model of(DynamicObject record) {
        return record == null ? null : new Model(record.getLong("id"), record.getString("number"), record.getString("name"),
                record.getString("shrekCubeNumber"), record.getBoolean("modelByEB"));
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public boolean isModelByEB() {
        return modelByEB;
    }

    /** Drops the cached model so the next use rebuilds it from the seed. */
    public void reBuilderByBusModel(Long busModelId) {
        ModelCacheContext.removeModel(getId());
    }

    public void reBuilderByDataset(Long datasetId) {
        ModelCacheContext.removeModel(getId());
    }
}
