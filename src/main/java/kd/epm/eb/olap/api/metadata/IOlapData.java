/*
 * Holds the cells to save with a modifier id and time; CubeDataAddnew writes the modifier id into
 * each inserted row.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.Date;
import java.util.List;

/**
 * 保存的数据
 */
public interface IOlapData extends IOlapBase {

	Long getModifierId();

	void setModifierId(Long modifierId);

	Date getModifyTime();

	void setModifyTime(Date modifyTime);

	void setCells(List<IKDCell> cells);

	List<IKDCell> getCells();

	@Override
	IOlapData copy();
}
