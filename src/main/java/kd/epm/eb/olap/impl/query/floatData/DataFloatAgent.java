/*
 * Entry point for float queries. get wraps the caller's stats in a new agent, and floatData checks
 * the cube and request, then runs a fresh DataFloat, so the ranges and flags it collects start
 * empty on every call.
 */
package kd.epm.eb.olap.impl.query.floatData;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.query.AbstractAgent;
import kd.epm.eb.olap.impl.query.AbstractKDData;
import kd.epm.eb.olap.impl.utils.QueryUtils;

import org.jetbrains.annotations.NotNull;

public class DataFloatAgent extends AbstractAgent {

    public static DataFloatAgent get(@NotNull LogStats stats) {
        return new DataFloatAgent(stats);
    }

    private DataFloatAgent(LogStats stats) {
        super(stats);
    }

    /**
     * 浮动复杂查询
     */
    public IKDQueryView floatData(@NotNull IKDCube cube, @NotNull IKDOlapRequest request) {
        QueryUtils.check(cube, request);

        final AbstractKDData dataFloat = new DataFloat(getStats());
        return dataFloat.doQuery(cube, request);
    }
}
