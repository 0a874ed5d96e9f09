/*
 * Describes a float task, made of a float row index, the row dimensions, and the column member
 * sections that need floating.
 */
package kd.epm.eb.olap.api.query;

import java.util.List;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

public interface IFloatTask {
	/**
	 * 设置浮点的行编号
	 * @param index
	 */
	void setFloatIndex(int index);
	int getFloatIndex();
	
	List<Dimension> getRows();
    void setRows(List<Dimension> rows);
	
    void setFloatColSection(List<Member[]> cols);
    
    /**
     * @return  需要浮点的列
     */
    List<Member[]> getFloatColSection();
}
