/*
 * Groups a drill query's dimensions into row, column and common lists and holds its data rows,
 * which can be set whole or added one at a time.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.List;

import kd.epm.eb.common.model.Dimension;

/**
 * 穿透查询：行、列、公共维度和数据行
 */
public interface IDrillQuery extends IOlapBase {

	void setRowDims(List<Dimension> rowDims);

	List<Dimension> getRowDims();

	void setColDims(List<Dimension> colDims);

	List<Dimension> getColDims();

	void setDataRows(List<IDataRow> dataRows);

	List<IDataRow> getDataRows();

	void add(IDataRow dataRow);

	void setCommDims(List<Dimension> dims);

	List<Dimension> getCommDims();

	@Override
	IDrillQuery copy();
}
