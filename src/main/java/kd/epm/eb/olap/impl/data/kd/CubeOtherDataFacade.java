/*
 * Saves non-numeric cells, such as text, of one dataset into that dataset's other-data table, and
 * creates the table with its indexes if it is missing. saveData reads the stored rows through
 * query and keys both stored rows and cells by org member id plus the cell's dimension key. It
 * then sorts the cells into inserts, updates of changed values and deletes of values that became
 * empty. All three lists are written in one new transaction and rolled back together on failure.
 * call wraps saveData and counts down the counter from getCount whether saving returns or throws.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;

/**
 * 非数值（文本等）数据保存
 */
public class CubeOtherDataFacade extends AbstractDataFacade {

    private static final Log log = LogFactory.getLog(CubeOtherDataFacade.class);

    /**
     * Length of the fdata nvarchar column in tables built by buildTable.
     */
    public static final int TEXT_DATA_LENGTH = 2000;

    public CubeOtherDataFacade(IKDCube cube, IOlapData olapData, String factTable, List<IKDCell> cells,
                               RequestContext context, LogStats stats) {
        super(cube, olapData, factTable, cells, context, stats);
    }

    @Override
    public CubeDataResult call() throws Exception {
        CubeDataResult result = null;
        try {
            result = saveData();
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Runs in finally so the count drops exactly once per call, whether saveData returns
            // or throws.
            getCount().countDown();
        }

        return result;
    }

    @Override
    protected CubeDataResult saveData() {
        CubeDataResult result = new CubeDataResult();
        // With no cells, or a dataset id that is null or zero, an empty result is returned without
        // touching the database.
        if (getCells() == null || getCells().isEmpty() || getOlapData().getDatasetId() == null
                || getOlapData().getDatasetId() == 0) {
            return result;
        }
        // Replaces any fact table given to the constructor with the other-data table named after
        // the dataset id.
        setFactTable(OlapTableUtils.getOtherTableName(getOlapData().getDatasetId()));
        getStats().add("begin save cubeData. factTable = " + getFactTable() + "; cubeData size = " + getCells().size());

        List<IKDCell> ups = new LinkedList<>(), news = new LinkedList<>(), dels = new LinkedList<>();

        try {
            // checkTable returns false only for a null name; otherwise it creates a missing table
            // and returns true.
            if (checkTable(getFactTable())) {
                final Map<String, IKDCell> queries = query();
                // With no stored rows, every cell goes to the insert list as it is, because
                // trimming and the empty checks below only run in the else branch.
                if (queries.isEmpty()) {
                    news.addAll(getCells());
                } else {
                    IKDCell oldCell = null;
                    String cellKey = null;
                    Member member = null;
                    // The org member of each cell is looked up by the number at orgIndex in the
                    // entity dimension.
                    Dimension orgDim = this.getCube().getModelCache().getDimension(SysDimensionEnum.Entity.getNumber());

                    final int orgIndex = getOlapData().getOrgDimIndex();
                    for (IKDCell cell : getCells()) {
                        member = orgDim.getMember(cell.getMeta().getNumber()[orgIndex]);
                        // An unknown org member number aborts the whole save before anything is
                        // written.
                        if (member == null) {
                            throw new KDBizException(
                                    ResManager.loadResFormat("维度（%1）下指定编码（%2）的维度成员不存在。",
                                            "CubeOtherDataFacade_2", "epm-eb-olap", orgDim.getName(),
                                            cell.getMeta().getNumber()[orgIndex]));
                        }
                        // The key is the member id, then "!", then the dimension key. For example,
                        // member 1001 with dimension key "abc" gives "1001!abc", and lookups only
                        // hit if query keys its map the same way.
                        cellKey = member.getId() + "!" + cell.getDimKey(getOlapData());

                        if (cell.getValue() != null && cell.getValue().isString()) {
                            String _text = cell.getValue().getString();
                            if (_text != null) {
                                // trim does not remove the full-width space character, so it is
                                // removed separately.
                                _text = _text.trim().replace("　", "");
                            }

                            // The cleaned text is written back to the cell, so comparison, insert
                            // and update all use it.
                            cell.setValue(KDValue.valueOf(_text));
                            // Blank text with no stored row is skipped, since there is nothing to
                            // insert or delete.
                            if (StringUtils.isEmpty(_text) && !queries.containsKey(cellKey)) {
                                continue;
                            }
                        }

                        oldCell = queries.get(cellKey);

                        // A matched cell takes the stored id and value, which the update and
                        // delete paths need. It is then deleted if empty, updated if compareValue
                        // finds a difference and left alone if equal. An unmatched cell is
                        // inserted only if its value is non-empty.
                        if (oldCell != null) {
                            cell.setId(oldCell.getId());
                            cell.setOldValue(oldCell.getValue());

                            if (cell.getValue() == null || cell.getValue().isEmpty()
                                    || (cell.getValue().isString() && StringUtils.isEmpty(cell.getValue().getString()))) {
                                // 删除空数据
                                dels.add(cell);
                            } else if (!cell.compareValue(oldCell)) {
                                // 修改数据
                                ups.add(cell);
                            }
                        } else if (cell.getValue() != null && !cell.getValue().isEmpty()) {
                            // 新增数据
                            news.add(cell);
                        }
                    }
                }

                // A transaction is opened only when at least one list has work.
                if (!news.isEmpty() || !ups.isEmpty() || !dels.isEmpty()) {
                    // requiresNew runs these writes in their own transaction, separate from any
                    // caller's.
                    try (final TXHandle tx = TX.requiresNew()) {
                        try {
                            // Inserts run first, then updates, then deletes, and a failure in any
                            // of them rolls back all three.
                            executeAddNew(news, result);
                            executeUpdate(ups, result);
                            executeDelete(dels, result);
                        } catch (Exception ex) {
                            log.error("budget-data-log : ", ex);
                            result.setResult(CubeDataResult.ERROR);
                            result.setMessage(ex.getMessage());
                            tx.markRollback(); // 回滚整个事务
                            // Throwing after the rollback mark means the handle closes in rollback
                            // as control leaves the try-with-resources, and the caller gets this
                            // exception instead of the result.
                            throw new KDBizException(ResManager.loadResFormat("CubeOtherDataFacade_1",
                                    "CubeOtherDataFacade_1", "epm-eb-olap", ex.getMessage() != null ? ex.getMessage() : ""));
                        }
                    }
                }
            }

        } finally {
            // The end entry is recorded in stats even when the save throws.
            getStats().add("end save cubeData. factTable = " + getFactTable());
        }

        return result;
    }

    @Override
    protected boolean hasNumericData() {
        // Always false, since this facade handles only non-numeric data.
        return false;
    }

    protected boolean checkTable(String tableName) {
        if (tableName == null) {
            return false;
        }
        // Creates the table only if SqlBatchUtils reports it missing, and any creation failure is
        // logged and rethrown as a business exception.
        if (!SqlBatchUtils.hasTable(tableName)) {
            try {
                buildTable(tableName); // 创建表
            } catch (Exception ex) {
                log.error("budget-data-log : ", ex);
                throw new KDBizException(ResManager.loadResFormat("数据事实表生成错误，请检查", "CubeOtherDataFacade_3",
                        "epm-eb-olap", ex.getMessage() != null ? ex.getMessage() : ""));
            }
        }
        return true;
    }

    protected void buildTable(String tableName) {
        if (tableName == null) {
            return;
        }
        // The primary key name here, and the unique index name below, are both derived from the
        // dataset id.
        final String pkName = OlapTableUtils.getOtherPKName(getOlapData().getDatasetId());
        // 构造建表语句
        final StringBuilder str = new StringBuilder();
        // Fixed columns are fid, modify info, fdata with fdatatype, and bigint id columns for the
        // standard dimensions, each defaulting to 0 and not null.
        str.append("create table ").append(tableName).append(" (").append("fid bigint default 0 not null, ")
                .append("fmodifytime datetime, ").append("fmodifierid bigint default 0 not null, ")
                .append("forgunitid bigint default 0 not null, ").append("fdimid bigint default 0 not null, ");

        str.append("fdata nvarchar(").append(TEXT_DATA_LENGTH).append("), ").append("fdatatype int default 0 not null, ")
                .append("faccountid bigint default 0 not null, ").append("fbgperiodid bigint default 0 not null, ")
                .append("fcurrencyid bigint default 0 not null, ").append("fversionid bigint default 0 not null, ")
                .append("fatid bigint default 0 not null, ").append("fctid bigint default 0 not null, ")
                .append("fdtid bigint default 0 not null, ").append("fmetricid bigint default 0 not null, ");

        String column = null;
        // Each user-defined dimension adds the column 'f' plus its mapped field in lower case. For
        // example, mapped field "Dim1" gives "fdim1". Internal company adds ficid, and any other
        // dimension adds no column here.
        for (Dimension dimension : getOlapData().getUseDimensions()) {
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                column = 'f' + dimension.getFieldMapped();
                column = column.toLowerCase();
            } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                column = "ficid";
            } else {
                column = null;
            }
            if (column != null) {
                str.append(column).append(" bigint default 0 not null, ");
            }
        }
        str.append("constraint ").append(pkName).append(" primary key (fid))");
        DB.execute(BgBaseConstant.epm, str.toString());

        // 创建唯一索引
        final String uniqueIndex = OlapTableUtils.getOtherUXName(getOlapData().getDatasetId());
        // The unique index allows each forgunitid and fdimid pair to appear at most once.
        DB.execute(BgBaseConstant.epm,
                "create unique index " + uniqueIndex + " on " + tableName + " (forgunitid, fdimid)");

        // 创建索引
        final String index = OlapTableUtils.getOtherFactIndex(tableName, getOlapData().getUseDimensions());
        // Further index SQL is built by OlapTableUtils from the table name and the used
        // dimensions.
        DB.execute(BgBaseConstant.epm, index);
    }

}
