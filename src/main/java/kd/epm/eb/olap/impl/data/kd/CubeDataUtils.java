/*
 * Sends cell saving through a CubeData object. beforeSave builds that object from the cube and
 * OLAP data and copies three property flags onto it: add-to, ignore other data and ignore
 * transaction. addCell passes each cell to it, and afterSave runs its update and stores the
 * returned result. addCell and afterSave read the field that beforeSave sets, so they need
 * beforeSave to have run first or they fail on null.
 */
package kd.epm.eb.olap.impl.data.kd;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.data.AbstractCubeDataUtils;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

/**
 * 数据更新工具类
 */
public class CubeDataUtils extends AbstractCubeDataUtils {

    private static final Log log = LogFactory.getLog(CubeDataUtils.class);

    public static CubeDataUtils get(IKDCube cube, IOlapData olapData, IKDProperties properties) {
        return new CubeDataUtils(cube, olapData, properties);
    }

    public CubeDataUtils(IKDCube cube, IOlapData olapData, IKDProperties properties) {
        super(cube, olapData, properties);
    }

    @Override
    public CubeDataResult save() {
        return super.save();
    }

    /**
     * Null until beforeSave runs, and replaced by a new object on each beforeSave call.
     */
    private CubeData cubeData = null;
    protected void setCubeData(CubeData cubeData) {
        this.cubeData = cubeData;
    }
    protected CubeData getCubeData() {
        return cubeData;
    }

    @Override
    protected void beforeSave() {
        CubeData cubeData = new CubeData(getCube(), getOlapData());
        cubeData.setAddTo(PropertyUtils.hasDataByAddTo(this));
        cubeData.setIgnText(PropertyUtils.isIgnSaveOtherData(this));
        cubeData.setIgnTransaction(PropertyUtils.isIgnSaveTransaction(this));
        setCubeData(cubeData);
    }

    @Override
    protected void addCell(IKDCell cell) {
        getCubeData().addCell(cell);
    }

    @Override
    protected void afterSave() {
        // The result of the update becomes this object's result.
        setResult(getCubeData().update());
    }

}
