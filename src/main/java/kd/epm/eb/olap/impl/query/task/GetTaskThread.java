/*
 * Fetches detail cells from the OLAP store for one query. The select uses the olap query's used
 * dimensions and the single measure FMONEY. Each dimension of the query filters by its member
 * numbers. Each usable row is wrapped as a detail cell, and getResult returns the collected list.
 * The list belongs to the instance and is cleared at the start of each query run, so it holds only
 * the latest run's cells. The model and stats set on the task are passed to the reader.
 */
package kd.epm.eb.olap.impl.query.task;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

import org.jetbrains.annotations.NotNull;

public class GetTaskThread extends BaseTask {

    public GetTaskThread(@NotNull IKDCube cube, @NotNull IKDOlapRequest request, @NotNull IOlapQuery baseQuery, @NotNull IKDQuery query, @NotNull Map<String, Set<Long>> memberMap) {
        super(cube, request, baseQuery, query, memberMap);
    }

    @Override
    protected boolean check() {
        // A null query, or one with no dimensions, skips the read, so call returns the list as it
        // stands, which is empty on a new task.
        if (null == getQuery() || getQuery().getDimension().isEmpty()) {
            return false;
        }

        return true;
    }

    private List<IKDCell> cells = new LinkedList<>();

    private List<IKDCell> getCells() {
        return cells;
    }

    @Override
    protected void query() {
        // Clearing here keeps cells from an earlier run out of this result.
        getCells().clear();

        DynamicObject datasetObj = DatasetServiceHelper.loadDatasets(getOlapQuery().getDatasetId());
        SelectCommandInfo command = new SelectCommandInfo();
        command.addDims(getOlapQuery().getUseDimension());
        command.addMeasures(new String[]{"FMONEY"});
        command.setExcludeNull(true);
        for (Dimension dimension : getQuery().getDimension()) {
            // Each query dimension becomes one filter keyed by its number and listing its members'
            // numbers; for example, a dimension with members A and B limits rows to A and B.
            command.addFilter(dimension.getNumber(), dimension.getMembers().stream().map(Member::getNumber).toArray(String[]::new));
        }

        try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(getModel(), Dataset.of(datasetObj), command,
                PropertyUtils.isGetAllData(getRequest().getProperties()), getStats())) {
            while (reader.hasNext()) {
                Object[] values = reader.next();
                // Rows that are null or have a null first value are skipped before conversion.
                if (values == null || values[0] == null) {
                    continue;
                }
                IKDCell cell = KDCell.of(values);
                // KDCell.of may return null, and such rows are dropped.
                if(cell != null){
                    cell.setDetail(true);
                    getCells().add(cell);
                }
            }
        } catch (Exception ex) {
            // A failure in opening or reading is logged, its message is added to stats, and it is
            // rethrown as a KDBizException carrying only that message; call still counts down the
            // latch.
            log.error("get-data-error:", ex);
            getStats().addInfo(ex.getMessage());
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    protected Object getResult() {
        return getCells();
    }
}
