/*
 * Adds each cell's value to the numeric fact row with its id instead of replacing that row. It
 * reuses CubeDataUpdate.execute and its checks but overrides both the statement and the
 * parameters. Unlike the parent's numeric path, it has no old-value condition, does not filter
 * through checkCell and ignores hasNumericData. Every valid cell therefore produces one parameter
 * row.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.data.CubeDataResult;

/**
 * 递增数据更新
 */
public class CubeDataUpdateAddTo extends CubeDataUpdate {
    
    public static ICubeData get(IKDCube cube, IOlapData olapData, Long datasetId, CubeDataResult result, boolean hasNumericData) {
        return new CubeDataUpdateAddTo(cube, olapData, datasetId, result, hasNumericData);
    }

    public CubeDataUpdateAddTo(IKDCube cube, IOlapData olapData, Long datasetId, CubeDataResult result, boolean hasNumericData) {
        super(cube, olapData, datasetId, result, hasNumericData);
    }

    @Override
    protected String getUpdateSql(String factTable) {
        StringBuilder sql = new StringBuilder();
        sql.append("update ").append(factTable);
        // The sum is computed by the database from the stored value at write time. For example, a
        // stored value of 100 and a cell value of 20 give 120.
        sql.append(" set fvalue = fvalue + ?, fmodifytime = ?, fmodifierid = ? where fid = ?");
        
        return sql.toString();
    }

    @Override
    protected List<Object[]> getSqlParams(List<IKDCell> cells) {
        final List<Object[]> sqlParams = new LinkedList<>();
        final Timestamp modifierTime = new Timestamp(System.currentTimeMillis());
        for (IKDCell cell : cells) {
            // Requires a decimal, so a null value or a value with no decimal fails the whole call
            // before any write.
            if (cell.getValue() == null || cell.getValue().getDecimal() == null) {
                throw new KDBizException(ResManager.loadKDString("数据更新错误，数值不能为空", "CubeDataUpdateAddTo_0", "epm-eb-olap"));
            }
            if (cell.getId() == null) {
                throw new KDBizException(ResManager.loadKDString("数据更新错误，数据id不能为空", "CubeDataUpdateAddTo_1", "epm-eb-olap"));
            }
            // The parameter order (delta, time, modifier, id) matches the placeholders in
            // getUpdateSql.
            sqlParams.add(new Object[] {cell.getValue().getDecimal(), modifierTime, getOlapData().getModifierId(),
                    cell.getId()});
        }
        
        return sqlParams;
    }
    
}
