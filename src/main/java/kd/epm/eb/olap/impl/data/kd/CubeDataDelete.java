/*
 * Deletes existing cell rows from a fact table by their fid values in one batch. Callers must set
 * the ids first; CubeDataFacade, for instance, copies each stored cell's id onto the incoming cell
 * it matches.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.data.CubeDataResult;

/**
 * 删除已存在的单元格数据
 */
public class CubeDataDelete extends AbstractCubeData {

    private static final Log log = LogFactory.getLog(CubeDataDelete.class);

    public static CubeDataDelete get(IKDCube cube, IOlapData olapData, Long datasetId, CubeDataResult result, boolean hasNumericData) {
        return new CubeDataDelete(cube, olapData, datasetId, result, hasNumericData);
    }

    public CubeDataDelete(IKDCube cube, IOlapData olapData, Long datasetId, CubeDataResult result, boolean hasNumericData) {
        super(cube, olapData, datasetId, result, hasNumericData);
    }

    @Override
    public int[] execute(String factTable, List<IKDCell> cells) {
        // No cells returns null instead of an empty count array.
        if (cells == null || cells.isEmpty()) {
            return null;
        }
        checkCubeId();
        checkFactTable(factTable);

        final List<Object[]> sqlParams = new LinkedList<>();
        for (IKDCell cell : cells) {
            // All ids are checked while the parameters are built, so one missing id stops the call
            // before anything is deleted.
            if (cell.getId() == null) {
                throw new KDBizException(ResManager.loadKDString("数据删除错误，数据id不能为空", "CubeDataDelete_0", "epm-eb-olap"));
            }
            sqlParams.add(new Object[] {cell.getId()});
        }
        try {
            // Builds one parameter row per cell; the batch returns a count per row, and failures
            // are logged and rethrown.
            return DB.executeBatch(BgBaseConstant.epm, "delete from " + factTable + " where fid = ?", sqlParams);
        } catch (Throwable ex) {
            log.error("budget-data-log : ", ex);
            throw ex;
        }
    }

}
