/*
 * Holds a query result for one cube: its cells, plus float column results keyed by string, each a
 * list of rows of float values, merged in through mergeFloat.
 */
package kd.epm.eb.olap.api.query;

import java.util.List;
import java.util.Map;

import kd.epm.eb.olap.api.base.IKDBaseObject;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;
import kd.epm.eb.olap.impl.query.floatData.KDFloatData;

public interface IKDQueryView extends IKDBaseObject {
	IKDCube getCube();
	
	List<IKDCell> getCells();
	
	void addCell(IKDCell cell);
	
	void addCells(List<IKDCell> cells);		
	
	// 存放浮点数据的列结果
	Map<String, List<List<FloatValue>>> getFloat();	
	
	/**
	 * 合并浮点结果
	 */
	void mergeFloat( KDFloatData floatData);
}
