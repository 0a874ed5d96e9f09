/*
 * Adds view-level handling to the dimension checks, and each overridden method first validates the
 * cube, dimension and view ids. check then delegates to the parent, and checkDelete does nothing
 * beyond validation. delete drops the dimension's fact table and closure table for the view,
 * logging each table it removes.
 */
package kd.epm.eb.olap.impl.utils.check;

import kd.bos.db.DB;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;

public class CheckView extends CheckDimension {

    @Override
    public void check(IKDCube cube, Long dimensionId, Long viewId) {
        checkParam(cube);
        checkParamByDimension(dimensionId);
        checkParamByView(viewId);

        super.check(cube, dimensionId, viewId);
    }

    @Override
    public void checkDelete(IKDCube cube, Long dimensionId, Long viewId) {
        checkParam(cube);
        checkParamByDimension(dimensionId);
        checkParamByView(viewId);
    }

    @Override
    public void delete(IKDCube cube, Long dimensionId, Long viewId) {
        checkParam(cube);
        checkParamByDimension(dimensionId);
        checkParamByView(viewId);

        LogStats logStats = new LogStats("budget-data-log : ");
        logStats.addInfo("begin deleteView");

        Long cubeId = Long.valueOf(cube.getId());

        Dimension dim = cube.getModelCache().getDimension(dimensionId);

        String tableName = OlapTableUtils.getDimFactTable(cubeId, dim, viewId);
        // The existence check keeps drop table from running against a table that is not there.
        // Each table is checked and dropped on its own, so a missing fact table does not stop the
        // closure table from being dropped.
        if (SqlBatchUtils.hasTable(tableName)) {
            DB.execute(BgBaseConstant.epm, "drop table " + tableName);
            logStats.addInfo("delete dimTable = " + tableName);
        }

        tableName = OlapTableUtils.getDimClosureTable(cubeId, dim, viewId);
        if (SqlBatchUtils.hasTable(tableName)) {
            DB.execute(BgBaseConstant.epm, "drop table " + tableName);
            logStats.addInfo("delete closureTable = " + tableName);
        }

        logStats.addInfo("end deleteView");
        log.info(logStats.toString());
    }
}
