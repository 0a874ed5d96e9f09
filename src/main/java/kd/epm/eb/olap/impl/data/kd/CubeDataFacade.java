/*
 * Saves numeric cells to one fact table by comparing them with what is already stored. saveData
 * reads the stored cells and sorts each incoming cell into a new, update or delete list. save then
 * runs add-new, update and delete in that order, inside a fresh transaction unless ignTransaction
 * is set. With addTo set, updates take the incremental CubeDataUpdateAddTo path and empty cells
 * delete nothing.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.data.CubeDataResult;

/**
 * 数值数据保存（单个数据事实表）
 */
public class CubeDataFacade extends AbstractDataFacade {

    private static final Log log = LogFactory.getLog(CubeDataFacade.class);

    /**
     * 是否递增保存
     */
    private boolean addTo = false;

    public void setAddTo(boolean addTo) {
        this.addTo = addTo;
    }

    public boolean isAddTo() {
        return this.addTo;
    }

    /**
     * 是否不启用事务
     */
    private boolean ignTransaction = false;

    public void setIgnTransaction(boolean ignTransaction) {
        this.ignTransaction = ignTransaction;
    }

    public boolean isIgnTransaction() {
        return this.ignTransaction;
    }

    public CubeDataFacade(IKDCube cube, IOlapData olapData, String factTable, List<IKDCell> cells,
                          RequestContext context, LogStats stats) {
        super(cube, olapData, factTable, cells, context, stats);
    }

    @Override
    protected CubeDataResult saveData() {
        CubeDataResult result = new CubeDataResult();
        // Null or empty input returns a fresh result without reading the database.
        if (getCells() == null || getCells().isEmpty()) {
            return result;
        }
        getStats().add("begin save cubeData. factTable = " + getFactTable() + "; cubeData size = " + getCells().size());

        List<IKDCell> ups = new LinkedList<>(), news = new LinkedList<>(), dels = new LinkedList<>();
        try {
            // The map is looked up below with keys made of the Entity member id, an exclamation
            // mark and the dimension key, for example 1001!5002.
            final Map<String, IKDCell> queries = query();
            Dimension orgDim = getCube().getModelCache().getDimension(SysDimensionEnum.Entity.getNumber());
            final int orgIndex = getOlapData().getOrgDimIndex();
            for (IKDCell cell : getCells()) {
                // Reads the Entity member at getOrgDimIndex in the cell's member numbers; an
                // unknown number throws before any write.
                Member member = orgDim.getMember(cell.getMeta().getNumber()[orgIndex]);
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("维度（%1）下指定编码（%2）的维度成员不存在。",
                            "CubeDataFacade_0", "epm-eb-olap", orgDim.getName(), cell.getMeta().getNumber()[orgIndex]));
                }
                IKDCell oldCell = queries.get(member.getId() + "!" + cell.getDimKey(getOlapData()));
                boolean empty = cell.getValue() == null || cell.getValue().isEmpty();
                // With no stored cell, a value is new and an empty cell is ignored. With a stored
                // cell, its id and old value are copied first. Then addTo updates any non-empty
                // value; otherwise an empty cell deletes, a changed value updates and an equal one
                // is left alone. For example, with 100 stored, an incoming 100 does nothing and an
                // empty cell deletes.
                if (oldCell == null) {
                    if (!empty) {
                        news.add(cell);
                    }
                } else {
                    cell.setId(oldCell.getId());
                    cell.setOldValue(oldCell.getValue());
                    if (isAddTo()) {
                        if (!empty) {
                            ups.add(cell);
                        }
                    } else if (empty) {
                        dels.add(cell);
                    } else if (!cell.compareValue(oldCell)) {
                        ups.add(cell);
                    }
                }
            }

            // When there is nothing to write, the untouched result is returned and the transaction
            // is skipped.
            if (news.isEmpty() && ups.isEmpty() && dels.isEmpty()) {
                return result;
            }
            // Without a transaction, exceptions from save propagate directly and the result is not
            // marked as an error.
            if (isIgnTransaction()) {
                save(news, ups, dels, result);
            } else {
                // The three write steps share one new transaction, so a failure in any of them
                // rolls back all of them.
                try (final TXHandle tx = TX.requiresNew()) {
                    try {
                        save(news, ups, dels, result);
                    } catch (Exception ex) {
                        log.error("budget-data-log : ", ex);
                        result.setResult(CubeDataResult.ERROR);
                        result.setMessage(ex.getMessage());
                        tx.markRollback(); // 回滚整个事务
                        throw new KDBizException(ResManager.loadResFormat("数据保存失败(%1)", "CubeDataFacade_1",
                                "epm-eb-olap", ex.getMessage() != null ? ex.getMessage() : ""));
                    }
                }
            }
        } finally {
            // Runs on every exit, including early returns and exceptions.
            getStats().add("end save cubeData. factTable = " + getFactTable());
        }
        return result;
    }

    /**
     * Add-new runs first, then update, then delete, each on its own list.
     */
    private void save(List<IKDCell> news, List<IKDCell> ups, List<IKDCell> dels, CubeDataResult result) {
        executeAddNew(news, result);
        if (isAddTo()) {
            CubeDataUpdateAddTo.get(getCube(), getOlapData(), getDatasetId(), result, hasNumericData())
                    .execute(getFactTable(), ups);
        } else {
            executeUpdate(ups, result);
        }
        executeDelete(dels, result);
    }

    /**
     * Always true; save passes this to CubeDataUpdateAddTo as its numeric flag.
     */
    @Override
    protected boolean hasNumericData() {
        return true;
    }

}
