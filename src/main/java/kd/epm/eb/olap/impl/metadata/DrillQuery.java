/*
 * Carries the parameters of a drill query on top of OlapBase: row, column and common (page)
 * dimensions, plus analysis data columns. check validates them before use and throws
 * KDBizException with a localized message at the first rule that is broken. copy builds a query
 * whose dimension and data row lists are independent of this one. toString renders the parameters
 * as text, one block per group.
 */
package kd.epm.eb.olap.impl.metadata;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IDrillQuery;
import kd.epm.eb.olap.enums.DataRowEnum;

/**
 * 数据查询参数-下钻
 */
public class DrillQuery extends OlapBase implements IDrillQuery {

    private static final long serialVersionUID = -5731497132389629708L;
    /**
     * 行维度
     */
    private List<Dimension> rowDims = null;

    @Override
    public void setRowDims(List<Dimension> rowDims) {
        this.rowDims = rowDims;
    }

    @Override
    public List<Dimension> getRowDims() {
        return this.rowDims;
    }

    /**
     * 列维度
     */
    private List<Dimension> colDims = null;

    @Override
    public void setColDims(List<Dimension> colDims) {
        this.colDims = colDims;
    }

    @Override
    public List<Dimension> getColDims() {
        return this.colDims;
    }

    /**
     * 数据分析列
     */
    private List<IDataRow> dataRows = null;
    @Override
    public void	setDataRows(List<IDataRow> dataRows){
        this.dataRows=dataRows;
    }
    @Override
    public List<IDataRow>	getDataRows(){
        return this.dataRows;
    }

    @Override
    public void add(IDataRow dataRow) {
        // A null column is ignored.
        if(dataRow == null){
            return;
        }
        // The list is created on first add, so a query built without setDataRows can still collect
        // columns.
        if(this.dataRows == null){
            dataRows = new ArrayList<>();
        }
        this.dataRows.add(dataRow);
    }

    /**
     * 页码维度
     */
    private List<Dimension> dims = null;

    @Override
    public void setCommDims(List<Dimension> dims) {
        this.dims = dims;
    }

    @Override
    public List<Dimension> getCommDims() {
        return this.dims;
    }

    @Override
    public boolean check() {

        // The checks below run only when the base checks pass; a false result from the base is
        // returned unchanged.
        boolean re = super.check();

        if (re) {
            if (getRowDims() == null || getRowDims().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("数据查询错误，数据钻取行维度或者成员为空","DrillQuery_0","epm-eb-olap",new Object[0]));
            }
            if (getDataRows()==null || getDataRows().isEmpty()){
                throw new KDBizException(ResManager.loadKDString("数据查询错误，数据钻取列维度或者成员为空","DrillQuery_1","epm-eb-olap",new Object[0]));
            }
            // Dimension numbers are collected into a set, so a dimension used in several groups
            // counts once.
            Set<String> dimensionSet = new HashSet<>(32);
            for(Dimension dimension : getRowDims()){
                dimensionSet.add(dimension.getNumber());
            }
            if(getColDims()!=null) {
                for (Dimension dimension : getColDims()) {
                    dimensionSet.add(dimension.getNumber());
                }
            }
            if(getCommDims()!=null) {
                for (Dimension dimension : getCommDims()) {
                    dimensionSet.add(dimension.getNumber());
                }
            }
            // Example: rows A, columns B and common dimensions A and C give {A, B, C}. With four
            // used dimensions the check throws; with three it passes.
            if(dimensionSet.size() != getUseDimension().length){
                throw new KDBizException(ResManager.loadKDString("数据查询错误，维度与数据集的维度数量不一致","DrillQuery_2","epm-eb-olap",new Object[0])+" "+dimensionSet+" "+ Arrays.toString(getUseDimension()));
            }

            int dataSize = 0;
            //不允许未设置表达式的自定义计算列
            for (IDataRow row : getDataRows()){
                // A null type is rejected here. The second loop depends on that, since it calls
                // getDataRowType().getIndex() without a null check.
                if(row.getDataRowType()==null){
                    throw new KDBizException(ResManager.loadKDString("数据查询错误，数据分析列{1}的数据类型为空","DrillQuery_3","epm-eb-olap",new Object[]{row.getIndex()}));
                }
                // Only DATA columns are counted, and that count decides the rule in the next loop.
                if(row.getDataRowType().getIndex()==DataRowEnum.DATA.getIndex()){
                    dataSize++;
                }else if(row.getDataRowType().getIndex()==DataRowEnum.DIFF.getIndex() ||
                        row.getDataRowType().getIndex()==DataRowEnum.RATIO.getIndex()){
                    //差异、差异率列在下方校验
                }else if(row.getDataRowType().getIndex()==DataRowEnum.CUSTOM.getIndex()){
                    // A CUSTOM column is never allowed without an expression, whatever the number
                    // of DATA columns.
                    if(StringUtils.isEmpty(row.getExpression())){
                        throw new KDBizException(ResManager.loadKDString("数据查询错误，数据分析列{1}的计算表达式为空","DrillQuery_4","epm-eb-olap",new Object[]{row.getIndex()}));
                    }
                }
            }

            //数据列大于两列时，差异或差异率列必须设置表达式
            for (IDataRow row : getDataRows()){
                if(row.getDataRowType().getIndex()==DataRowEnum.DIFF.getIndex() ||
                        row.getDataRowType().getIndex()==DataRowEnum.RATIO.getIndex()){
                    // Example: with three DATA columns, a DIFF or RATIO column without an
                    // expression throws. With two DATA columns it passes.
                    if(dataSize>2){
                        if(StringUtils.isEmpty(row.getExpression())){
                            throw new KDBizException(ResManager.loadKDString("数据查询错误，数据分析列{1}的计算表达式为空（数据分析列大于两列，差异或者差异率计算列必须设置表达式）","DrillQuery_5","epm-eb-olap",new Object[]{row.getIndex()}));
                        }
                    }
                }
            }

        }

        return re;
    }

    @Override
    public IDrillQuery copy() {
        // Dimensions and data rows are copied one by one through their own copy methods. The bus
        // model, dataset, used dimensions and dimension map go to the clone's setters unchanged,
        // and null lists stay null.
        IDrillQuery clone = new DrillQuery();
        clone.setBusModelId(getBusModelId());
        clone.setDatasetId(getDatasetId());
        clone.setUseDimension(getUseDimension());
        clone.setDimensionMap(getDimensionMap());

        List<Dimension> rowDims = null;
        if(getRowDims()!=null){
            rowDims = Lists.newArrayListWithCapacity(getRowDims().size());
            for(int in = getRowDims().size(), i=0; i<in; i++){
                rowDims.add(getRowDims().get(i).copy());
            }
        }
        clone.setRowDims(rowDims);

        List<Dimension> colDims = null;
        if(getColDims()!=null){
            colDims = Lists.newArrayListWithCapacity(getColDims().size());
            for(int in = getColDims().size(), i=0; i<in; i++){
                colDims.add(getColDims().get(i).copy());
            }
        }
        clone.setColDims(colDims);

        List<IDataRow> dataRows = null;
        if(getDataRows()!=null){
            dataRows = Lists.newArrayListWithCapacity(getDataRows().size());
            for(int in = getDataRows().size(), i=0; i<in; i++){
                dataRows.add(getDataRows().get(i).copy());
            }
        }
        clone.setDataRows(dataRows);

        List<Dimension> commDims = null;
        if(getCommDims()!=null){
            commDims = Lists.newArrayListWithCapacity(getCommDims().size());
            for(int in = getCommDims().size(), i=0; i<in; i++){
                commDims.add(getCommDims().get(i).copy());
            }
        }
        clone.setCommDims(commDims);

        return clone;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DrillQuery info:").append('\n');
        sb.append("BusModelId:").append(this.getBusModelId()).append('\n');
        sb.append("DatasetId:").append(this.getDatasetId()).append('\n');
        if(getUseDimension()!=null) {
            sb.append("UseDimension:");
            for (int i = 0; i < getUseDimension().length; i++) {
                sb.append(getUseDimension()[i]).append(' ');
            }
            sb.append('\n');
        }
        if(this.getDimensionMap()!=null) {
            sb.append("DimensionMap:");
            sb.append("keys").append(this.getDimensionMap().keySet());
            sb.append('\n');
        }
        // Reads the fields directly. Members are separated by a space for rows and by ", " for
        // columns, and common dimension members are shown with their range in brackets.
        if(rowDims!=null) {
            sb.append("rowDims:").append('\n');
            for (Dimension dimension : rowDims) {
                sb.append(dimension.getNumber()).append(" members: ");
                if(dimension.getMembers()!=null) {
                    for (Member member : dimension.getMembers()) {
                        sb.append(member.getNumber()).append(' ');
                    }
                }
                sb.append('\n');
            }
        }
        if(colDims!=null) {
            sb.append("colDims:").append('\n');
            for (Dimension dimension : colDims) {
                sb.append(dimension.getNumber()).append(" members: ");
                if(dimension.getMembers()!=null) {
                    for (Member member : dimension.getMembers()) {
                        sb.append(member.getNumber()).append(",").append(' ');
                    }
                }
                sb.append('\n');
            }
        }
        if(dims!=null) {
            sb.append("commonDims:").append('\n');
            for (Dimension dimension : dims) {
                sb.append(dimension.getNumber()).append(" members: ");
                if(dimension.getMembers()!=null) {
                    for (Member member : dimension.getMembers()) {
                        sb.append(member.getNumber()).append('[').append(member.getRange()).append(']').append(' ');
                    }
                }
                sb.append('\n');
            }
        }
        if(dataRows!=null) {
            sb.append("dataRows:").append('\n');
            for (IDataRow d : dataRows) {
                // Each column prints its index, type, lead, expression and metas, separated by
                // '|'.
                sb.append(d.getIndex()).append('|').append(d.getDataRowType()).append('|').
                        append(d.getLead()).append('|').append(d.getExpression()).append('|')
                        .append(d.getMetas()).append('\n');
                if(d.getDimensionViews()!=null && d.getDimensionViews().size()>0){
                    sb.append("viewIds:").append(d.getDimensionViews());
                }
            }
        }
        if(getViews()!=null) {
            sb.append("viewIds:").append(getViews());
        }

        return sb.toString();
    }

}
