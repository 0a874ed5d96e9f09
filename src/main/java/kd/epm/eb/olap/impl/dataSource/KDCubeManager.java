/*
 * Keeps a per-server cache of cubes keyed by cube id and passes check, delete and rebuild requests
 * for cubes, datasets, dimensions, members and views to the checkers held in CubeManagerUtils.
 * getCube is the shared entry point: it loads a missing cube through the synchronized buildCube,
 * and it rebuilds a cached cube before returning it. Many operations run their work between
 * state.check() and a finally state.run() on the owning server's state. The state reads CHECK
 * while they run and RUN afterwards, even when they throw.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.api.dataSource.IKDCubeManager;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.dataSource.IKDState;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.utils.CubeManagerUtils;

/**
 * 描述: 多维数据库管理<br>
 */
public class KDCubeManager implements IKDCubeManager {

    // 服务器
    private IKDOlapServer olapServer = null;
    protected IKDOlapServer getOlapServer() {
        return olapServer;
    }

    private KDCubeManager() {}

    /**
     * Field initializers run before this body continues past this(), so the cubes map already
     * exists when initialize() clears it.
     */
    public KDCubeManager(IKDOlapServer olapServer) {
        this();
        this.olapServer = olapServer;

        // 清空多维数据库集合
        initialize();
    }

    /**
     * Empties the cube cache. Because the method is final, a subclass cannot change what the
     * constructor runs here.
     */
    @Override
    public final void initialize() {
        getCubes().clear();
    }

    // 多维数据库
    private Map<Long, IKDCube> cubes = new ConcurrentHashMap<>();
    /**
     * Returns the live map, not a copy, so puts and removes through it change the shared cache
     * directly.
     */
    protected Map<Long, IKDCube> getCubes() {
        return cubes;
    }

    /**
     * 函数名称: getCube<br>
     * 功能描述: 获取多维数据库<br>
     */
    @Override
    public IKDCube getCube(Long cubeId) {
        // Zero is rejected the same way as null, so no cube is ever cached under id 0.
        if(cubeId == null || cubeId == 0L) {
            throw new KDBizException("cubeId is null or 0.");
        }

        // The lookup takes no lock, so two threads may both miss. The re-check inside the
        // synchronized buildCube keeps only one loaded cube in the map. A cache hit is rebuilt
        // through reBuilder on every call.
        IKDCube cube = getCubes().get(cubeId);
        if(cube == null) {
            cube = buildCube(cubeId);
            // A null from buildCube becomes an exception, so getCube hands out a cube or throws
            // and never returns null.
            if(cube == null) {
                throw new KDBizException("cube is null.");
            }

        }
        else {
            // 更新cube内容
            cube.reBuilder();
        }

        return cube;
    }

    /**
     * 函数名称: getAllCubeIds<br>
     * 功能描述: 获取所有多维数据库的id<br>
     */
    @Override
    public Collection<Long> getAllCubeIds() {
        // Both getters return read-only views over the live concurrent map. They reflect later
        // loads and removals, and iterating them does not throw when the map changes.
        return Collections.unmodifiableCollection(cubes.keySet());
    }

    /**
     * 函数名称: getAllCubes<br>
     * 功能描述: 获取所有多维数据库<br>
     */
    @Override
    public Collection<IKDCube> getAllCubes() {
        return Collections.unmodifiableCollection(cubes.values());
    }

    /**
     * 函数名称: buildCube<br>
     * 功能描述: 根据id给出多维数据库<br>
     */
    @Override
    public synchronized IKDCube buildCube(Long cubeId) {
        if(cubeId == null || cubeId == 0L) {
            throw new KDBizException("cubeId is null or 0.");
        }

        // Checked again under the manager lock, because another thread may have loaded this id
        // since the caller's unlocked miss.
        IKDCube cube = getCubes().get(cubeId);
        if(cube != null) {
            return cube;
        }
        // A null result is not stored, so the next request for the same id tries to load it again.
        cube = CubeManagerUtils.loadCube(cubeId, getOlapServer());
        if(cube != null) {
            getCubes().put(cubeId, cube);
        }
        return cube;
    }

    /**
     * 函数名称: updateCube<br>
     * 功能描述: 重新刷新多维数据库<br>
     */
    @Override
    public synchronized void updateCube(IKDCube cube, Long versionNo) {
        if(cube == null) {
            throw new KDBizException("error parameter! cube is null.");
        }
        // Sets the server state to CHECK for the refresh. The finally block resets it to RUN even
        // when the strategy throws. Being synchronized, the refresh cannot overlap buildCube on
        // the same manager.
        try {
            IKDState state = getOlapServer().getState();
            state.check();
            cube.getStrategy().updateCube();
        } finally {
            getOlapServer().getState().run();
        }
    }

    /**
     * 函数名称: checkCube<br>
     * 功能描述: 校验多维数据库<br>
     */
    @Override
    public void checkCube(Long cubeId, Long datasetId) {
        try {
            IKDState state = getOlapServer().getState();
            state.check();
            IKDCube cube = getCube(cubeId);
            if(cube != null) {
                // No version ids are given here, and the other overload passes a null dataset
                // instead, so the checker receives one filter or the other.
                CubeManagerUtils.CHECK_CUBE.checkCube(cube, datasetId, new Long[0]);
            }
        } finally {
            getOlapServer().getState().run();
        }
    }

    /**
     * 函数名称: checkCube<br>
     * 功能描述: 校验多维数据库<br>
     */
    @Override
    public void checkCube(Long cubeId, Long[] versionIds) {
        try {
            IKDState state = getOlapServer().getState();
            state.check();

            CubeManagerUtils.CHECK_CUBE.checkCube(getCube(cubeId), null, versionIds);
        } finally {
            getOlapServer().getState().run();
        }
    }

    /**
     * 函数名称: checkDeleteCube<br>
     * 功能描述: 预校验删除多维数据库<br>
     */
    @Override
    public void checkDeleteCube(Long cubeId) {
        // Runs without the CHECK/RUN state change and without touching the cube cache.
        CubeManagerUtils.CHECK_CUBE.checkDeleteCube(cubeId);
    }

    /**
     * 函数名称: deleteCube<br>
     * 功能描述: 删除多维数据库<br>
     */
    @Override
    public void deleteCube(Long cubeId) {
        try {
            IKDState state = getOlapServer().getState();
            state.check();

            // The cube is evicted from memory first. If removeCube throws, CHECK_CUBE.deleteCube
            // is never reached.
            removeCube(cubeId);
            CubeManagerUtils.CHECK_CUBE.deleteCube(cubeId);
        } finally {
            getOlapServer().getState().run();
        }
    }

    /**
     * Does nothing for an id that is not cached. Otherwise the cube's strategy removal runs before
     * the cube leaves the map, so a throwing strategy leaves the cube cached.
     */
    private void removeCube(Long cubeId) {
        if(cubeId == null || cubeId == 0L) {
            throw new KDBizException("cubeId is null or 0.");
        }

        IKDCube cube = getCubes().get(cubeId);
        if(cube != null) {
            cube.getStrategy().removeCube();

            // 从多维服务中剔除
            getCubes().remove(cubeId);
        }
    }

    /**
     * 函数名称: checkBusModel<br>
     * 功能描述: 检查业务模型<br>
     */
    @Override
    public void checkBusModel(Long cubeId, Long busModelId) {
        // Parameters are validated before getCube, so a bad id fails before any load or rebuild.
        // This path does not change the server state.
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);
        CubeManagerUtils.CHECK_CUBE.checkParamByBusModel(busModelId);

        IKDCube cube = getCube(cubeId);
        if(cube != null) {
            cube.getModelCache().getModelobj().reBuilderByBusModel(busModelId);
        }
    }

    /**
     * 函数名称: checkDataset<br>
     * 功能描述: 检查业务数据集<br>
     */
    @Override
    public void checkDataset(Long cubeId, Long datasetId) {
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);
        CubeManagerUtils.CHECK_CUBE.checkParamByDataset(datasetId);
        try {
            IKDState state = getOlapServer().getState();
            state.check();

            IKDCube cube = getCube(cubeId);
            if(cube != null) {
                // The model is rebuilt for the dataset before CHECK_DATASET runs, so the check
                // sees the refreshed model.
                cube.getModelCache().getModelobj().reBuilderByDataset(datasetId);

                CubeManagerUtils.CHECK_DATASET.check(cube, datasetId);
            }
        } finally {
            getOlapServer().getState().run();
        }
    }

    /**
     * 函数名称: checkDeleteDataset<br>
     * 功能描述: 检查删除业务数据集<br>
     */
    @Override
    public void checkDeleteDataset(Long cubeId, Long datasetId) {
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);
        CubeManagerUtils.CHECK_CUBE.checkParamByDataset(datasetId);

        // Delegates to the two-argument checkDeleteCube without loading the cube.
        CubeManagerUtils.CHECK_CUBE.checkDeleteCube(cubeId, datasetId);
    }

    /**
     * 函数名称: deleteDataset<br>
     * 功能描述: 删除业务数据集<br>
     */
    @Override
    public void deleteDataset(Long cubeId, Long datasetId) {
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);
        CubeManagerUtils.CHECK_CUBE.checkParamByDataset(datasetId);
        try {
            IKDState state = getOlapServer().getState();
            state.check();
            // Only the persistent side is deleted here, and any cached cube stays in the map.
            CubeManagerUtils.CHECK_CUBE.deleteCube(cubeId, datasetId);
        } finally {
            getOlapServer().getState().run();
        }
    }

    /**
     * 函数名称: checkMember<br>
     * 功能描述: 对成员进行校验<br>
     */
    @Override
    public void checkMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds) {
        try {
            IKDState state = getOlapServer().getState();
            state.check();

            // getCube runs inside the CHECK bracket, so any load or rebuild it triggers also
            // happens while the state reads CHECK.
            CubeManagerUtils.CHECK_MEMBER.checkMember(getCube(cubeId), dimensionId, viewId, memberIds);
        } finally {
            getOlapServer().getState().run();
        }
    }

    /**
     * 函数名称: deleteMember<br>
     * 功能描述: 删除成员<br>
     */
    @Override
    public void deleteMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds) {
        try {
            IKDState state = getOlapServer().getState();
            state.check();

            CubeManagerUtils.CHECK_MEMBER.deleteMember(getCube(cubeId), dimensionId, viewId, memberIds);
        } finally {
            getOlapServer().getState().run();
        }
    }

    /**
     * 函数名称: checkDeleteMember<br>
     * 功能描述: 检查删除成员<br>
     */
    @Override
    public void checkDeleteMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds) {
        // Unlike checkMember and deleteMember, this call does not change the server state.
        CubeManagerUtils.CHECK_MEMBER.checkDeleteMember(getCube(cubeId), dimensionId, memberIds);
    }

    /**
     * 函数名称: checkDimension<br>
     * 功能描述: 检查维度信息<br>
     */
    @Override
    public void checkDimension(Long cubeId, Long[] dimensionIds) {
        try {
            IKDState state = getOlapServer().getState();
            state.check();
            CubeManagerUtils.CHECK_DIMENSION.check(getCube(cubeId), dimensionIds);
        } finally {
            getOlapServer().getState().run();
        }
    }

    /**
     * 函数名称: checkDimension<br>
     * 功能描述: 检查维度信息<br>
     */
    @Override
    public void checkDimension(Long cubeId, Long dimensionId, Long viewId) {
        try {
            IKDState state = getOlapServer().getState();
            state.check();
            CubeManagerUtils.CHECK_DIMENSION.check(getCube(cubeId), dimensionId, viewId);
        } finally {
            getOlapServer().getState().run();
        }
    }

    /**
     * 函数名称: checkDimension<br>
     * 功能描述: 检查维度信息<br>
     */
    @Override
    public void checkDimension(Long cubeId, Long datasetId, Long dimensionId, Long viewId) {
        try {
            IKDState state = getOlapServer().getState();
            state.check();
            CubeManagerUtils.CHECK_DIMENSION.check(getCube(cubeId), datasetId, dimensionId, viewId);
        } finally {
            getOlapServer().getState().run();
        }
    }

    /**
     * 函数名称: deleteDimension<br>
     * 功能描述: 删除维度信息<br>
     */
    @Override
    public void deleteDimension(Long cubeId, Long datasetId, Long dimensionId) {
        // Neither dimension deletion nor its pre-check changes the server state, though getCube
        // may still load or rebuild the cube.
        CubeManagerUtils.CHECK_DIMENSION.delete(getCube(cubeId), datasetId, dimensionId);
    }

    /**
     * 函数名称: checkDeleteDimension<br>
     * 功能描述: 检查删除维度信息<br>
     */
    @Override
    public void checkDeleteDimension(Long cubeId, Long datasetId, Long dimensionId) {
        CubeManagerUtils.CHECK_DIMENSION.checkDelete(getCube(cubeId), datasetId, dimensionId);
    }

    /**
     * 函数名称: checkView<br>
     * 功能描述: 检查视图信息<br>
     */
    @Override
    public void checkView(Long cubeId, Long dimensionId, Long viewId) {
        // View checks and deletions run without the CHECK/RUN bracket.
        CubeManagerUtils.CHECK_VIEW.check(getCube(cubeId), dimensionId, viewId);
    }

    /**
     * 函数名称: checkDeleteView<br>
     * 功能描述: 检查删除视图信息<br>
     */
    @Override
    public void checkDeleteView(Long cubeId, Long dimensionId, Long viewId) {
        CubeManagerUtils.CHECK_VIEW.checkDelete(getCube(cubeId), dimensionId, viewId);
    }

    /**
     * 函数名称: deleteView<br>
     * 功能描述: 删除视图信息<br>
     */
    @Override
    public void deleteView(Long cubeId, Long dimensionId, Long viewId) {
        CubeManagerUtils.CHECK_VIEW.delete(getCube(cubeId), dimensionId, viewId);
    }
    
    @Override
    public void close() {
        // Closes every cached cube but leaves them in the map, so getCube can still return a
        // closed cube afterwards.
        Collection<IKDCube> cubes = this.getAllCubes();
        for (IKDCube cube : cubes) {
            cube.close();
        }
        
    }

}
