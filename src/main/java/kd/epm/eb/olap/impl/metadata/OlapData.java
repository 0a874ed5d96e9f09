/*
 * Carries cell values to be written against a business model and dataset, together with who
 * changed them and when, on top of the dimension metadata of OlapBase. The modifier and modify
 * time fall back to the current user and the current time on first read. check() demands a
 * non-empty cell list in addition to the base requirements.
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;

public class OlapData extends OlapBase implements IOlapData {

    private static final long serialVersionUID = -4182582596520084898L;

    public OlapData() {
    }

    public OlapData(Long modifierId, Long busModelId, Long datasetId, String[] useDimension, Map<String, Dimension> dimensionMap, List<IKDCell> cells) {
        super(busModelId, datasetId, useDimension, dimensionMap);
        this.modifierId = modifierId;
        this.cells = cells;
    }

    private Long modifierId = null;

    @Override
    public Long getModifierId() {
        // Defaults to the current user on first read and keeps that id.
        if (modifierId == null) {
            modifierId = UserUtils.getUserId();
        }
        return modifierId;
    }

    @Override
    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    private Date modifyTime = null;

    @Override
    public Date getModifyTime() {
        // Stamped at first read, not at construction, and fixed from then on.
        if (modifyTime == null) {
            modifyTime = new Date();
        }
        return modifyTime;
    }

    @Override
    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    private List<IKDCell> cells = null;

    @Override
    public void setCells(List<IKDCell> cells) {
        this.cells = cells;
    }

    @Override
    public List<IKDCell> getCells() {
        return cells;
    }

    @Override
    public boolean check() {
        return super.check()
                && getModifierId() != null
                && getBusModelId() != null
                && getCells() != null
                && getCells().size() > 0;
    }

    public static IOlapData of(Long modifierId, Long busModelId, Long datasetId ,String[] useDimension, Map<String, Dimension> dimensionMap, List<IKDCell> cells) {
        return new OlapData(modifierId, busModelId, datasetId , useDimension, dimensionMap, cells);
    }

    public static String[] by(List<Dimension> dimensions) {
        // Maps dimensions to their numbers in list order; null gives null and an empty list gives
        // an empty array.
        if (dimensions == null) {
            return null;
        }
        String[] useDim = new String[dimensions.size()];
        final int in = dimensions.size();
        for (int i = 0; i < in; i++) {
            useDim[i] = dimensions.get(i).getNumber();
        }
        return useDim;
    }

    @Override
    public IOlapData copy() {
        // Shares the cells list, dimension array and map with this object instead of copying them.
        // Reading the modifier and time here also fixes their defaults on the source. Views and
        // model id are not carried over.
        IOlapData data = new OlapData();
        data.setBusModelId(this.getBusModelId());
        data.setDatasetId(this.getDatasetId());
        data.setModifierId(this.getModifierId());
        data.setModifyTime(this.getModifyTime());
        data.setCells(this.getCells());
        data.setUseDimension(this.getUseDimension());
        data.setDimensionMap(this.getDimensionMap());
        return data;
    }
}
