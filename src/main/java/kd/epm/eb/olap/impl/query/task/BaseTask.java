/*
 * Adds the model object from the cube's model cache to the base task, so subclasses can hand it to
 * data readers; setModel can replace it after construction.
 */
package kd.epm.eb.olap.impl.query.task;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;

import org.jetbrains.annotations.NotNull;

public abstract class BaseTask extends AbstractBaseTask {
    private Model model = null;

    public void setModel(Model model) {
        this.model = model;
    }

    public Model getModel() {
        return model;
    }

    public BaseTask(@NotNull IKDCube cube, @NotNull IKDOlapRequest request, @NotNull IOlapQuery baseQuery, @NotNull IKDQuery query, Map<String, Set<Long>> memberMap) {
        super(cube,request, baseQuery, query, memberMap);

        // The model is read once and kept in a field, so later calls to getModel return this
        // object unless setModel replaces it.
        model = cube.getModelCache().getModelobj();
    }


}
