/*
 * Overwrites existing fact-table rows in one database batch. execute checks the cube, table and
 * cells, then takes its statement from getUpdateSql and one parameter array per cell from
 * getSqlParams. A subclass can override both methods together to change the statement and its
 * parameter layout. Numeric rows are matched by id and old value, so a row changed since it was
 * read is left as it is and the result is marked as partial success. Other data is matched by id
 * alone.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.sql.Timestamp;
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
 * 更新已存在的单元格数据
 */
public class CubeDataUpdate extends AbstractCubeData {

    private static final Log log = LogFactory.getLog(CubeDataUpdate.class);

    /**
     * Static factory that returns a new instance typed as the ICubeData interface.
     */
    public static ICubeData get(IKDCube cube, IOlapData olapData, Long datasetId, CubeDataResult result, boolean hasNumericData) {
        return new CubeDataUpdate(cube, olapData, datasetId, result, hasNumericData);
    }

    public CubeDataUpdate(IKDCube cube, IOlapData olapData, Long datasetId, CubeDataResult result, boolean hasNumericData) {
        super(cube, olapData, datasetId, result, hasNumericData);
    }

    @Override
    public int[] execute(String factTable, List<IKDCell> cells) {
        // Returns null rather than an empty array when there is nothing to write, so callers must
        // handle both.
        if (cells == null || cells.isEmpty()) {
            return null;
        }
        checkCubeId();
        checkFactTable(factTable);
        checkOther(cells);

        final String sql = getUpdateSql(factTable);
        final List<Object[]> sqlParams = getSqlParams(cells);

        int[] re = new int[0];
        try {
            // If checkCell drops every numeric cell, no parameters are left, and the empty array
            // is returned without touching the database.
            if (sqlParams.isEmpty()) {
                return re;
            }
            re = DB.executeBatch(BgBaseConstant.epm, sql, sqlParams);

            // A zero count means the where clause matched no row, for example because the fid is
            // gone or, for numeric data, fvalue no longer equals the old value. The first such
            // entry flags partial success and stops the scan, and the counts are returned
            // unchanged.
            if (re != null) {
                for (int i = 0, in = re.length; i < in; ++i) {
                    if (re[i] == 0) {
                        getResult().setResult(CubeDataResult.PARTIAL_SUCCESS);
                        return re;
                    }
                }
            }
        } catch (Throwable ex) {
            // Logs the failure and rethrows the same throwable, so the caller sees the original
            // exception.
            log.error("budget-data-log : ", ex);
            throw ex;
        }

        return re;
    }

    /**
     * 数值数据按原值条件更新，其他数据按id更新
     * @param factTable
     * @return
     */
    protected String getUpdateSql(String factTable) {
        StringBuilder sql = new StringBuilder();
        // In each branch the placeholder order must match the array order built in getSqlParams.
        if (isHasNumericData()) {
            sql.append("update ").append(factTable);
            sql.append(" set fvalue = ?, fmodifytime = ?, fmodifierid = ? where fid = ? and fvalue = ?");
        } else {
            sql.append("update ").append(factTable);
            sql.append(" set fdata = ?, fdatatype = ?, fmodifytime = ?, fmodifierid = ? where fid = ?");
        }

        return sql.toString();
    }

    protected List<Object[]> getSqlParams(List<IKDCell> cells) {
        final List<Object[]> sqlParams = new LinkedList<>();
        // One timestamp is shared by every row in the batch.
        final Timestamp modifierTime = new Timestamp(System.currentTimeMillis());
        for (IKDCell cell : cells) {
            // A null or empty value aborts the whole call before any SQL runs, so no row of the
            // batch is written.
            if (cell.getValue() == null || cell.getValue().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("数据更新错误，保存的数据不能为空", "CubeDataUpdate_0", "epm-eb-olap"));
            }
            if (cell.getId() == null) {
                throw new KDBizException(ResManager.loadKDString("数据更新错误，数据id不能为空", "CubeDataUpdate_1", "epm-eb-olap"));
            }
            if (isHasNumericData()) {
                // A cell that checkCell rejects is dropped without error and adds no parameters.
                if (!checkCell(cell)) {
                    continue;
                }
                // The fifth parameter is the old value, which the where clause compares so the
                // update only applies if the stored value is unchanged.
                sqlParams.add(new Object[] {cell.getValue().getDecimal(), modifierTime, getOlapData().getModifierId(),
                        cell.getId(), cell.getOldValue().getDecimal()});
            } else {
                // The value is checked before its parameters are built, and fdatatype comes from
                // getDataType for the same value.
                checkCellValue(cell);
                sqlParams.add(new Object[] {cell.getValue().toString(), getDataType(cell.getValue()), modifierTime,
                        getOlapData().getModifierId(), cell.getId()});
            }
        }

        return sqlParams;
    }

}
