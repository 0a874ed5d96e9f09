/*
 * Converts an MDX result into cube cells by walking its cell iterator. Each cell is wrapped
 * together with the request's used dimensions and a map of default members per dimension. The
 * default members come from configuration properties keyed by dimension number. The map is built
 * once per conversion, before any cell is wrapped.
 */
package kd.epm.eb.olap.impl.query.kd.rst;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.MdxResult;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.query.kd.param.IParamConfig;

public class KDOlapResult implements IKDOlapResult {

    private IParamConfig paramConfig = null;
    protected IParamConfig getParamConfig(){
        return this.paramConfig;
    }

    private IKDOlapRequest request = null;
    protected IKDOlapRequest getRequest(){ return this.request; }

    public KDOlapResult(IParamConfig paramConfig, IKDOlapRequest request){
        this.paramConfig = paramConfig;
        this.request = request;
    }

    @Override
    public List<IKDCell> transRst(MdxResult rst) {
        // A null result gives an empty list rather than null.
        List<IKDCell> cells = new LinkedList<>();
        if(rst == null){
            return cells;
        }
        Cell cell = null;
        IKDCell kdCell = null;

        // Built once, outside the loop, so every cell shares the same lookup.
        Map<String, String> defaultMemberMap = getDefaultMemberMap(getRequest(), getParamConfig());
        Iterator<Cell> cellIterator = rst.getCellIterator();
        while (cellIterator.hasNext()){
            cell = cellIterator.next();
            // Cells for which KDCell.of returns null are dropped, so the output can be shorter
            // than the result's cell count.
            kdCell = KDCell.of(cell, getRequest().getOlapQuery().getUseDimensions(), defaultMemberMap);
            if(kdCell != null) {
                cells.add(kdCell);
            }
        }

        return cells;
    }

    /**
     * 默认成员集合
     * <维度短号码, 成员号码>
     * @param request
     * @param config
     * @return
     */
    public static Map<String, String> getDefaultMemberMap(IKDOlapRequest request, IParamConfig config){
        // Keys are dimension short numbers and values are member numbers. A null request or config
        // gives an empty map.
        Map<String, String> defaultMemberMap = new HashMap<>();
        
        if (request == null || config == null){
            return defaultMemberMap;
        }
        IKDValue value = null;
        String mbrNumber = null;
        List<Dimension> dimensions = request.getOlapQuery().getUseDimensions();
        for (Dimension dimension : dimensions) {
            // For a dimension numbered X, the property looked up is DEF_MEMBER_NUM_X. A missing or
            // non-string value leaves that dimension without a default entry.
            value = config.getProperties().getPropertyValue("DEF_MEMBER_NUM_" + dimension.getNumber());
            if(value==null || !value.isString()){
                continue;
            }
            mbrNumber = value.getString();
            defaultMemberMap.put(dimension.getShortNumber(), mbrNumber);
        }

        return defaultMemberMap;
    }
}
