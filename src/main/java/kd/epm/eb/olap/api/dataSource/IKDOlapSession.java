/*
 * Runs requests against one cube obtained from a server. query and get return an IKDQueryView, and
 * query also accepts several requests at once. execute saves and returns a CubeDataResult, while
 * floatData and drill return keyed maps. initialize and close bracket the session.
 */
package kd.epm.eb.olap.api.dataSource;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.base.IKDObject;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;

/**
 * 多维会话：在一个体系上查询和保存数据
 */
public interface IKDOlapSession extends IKDObject {

	void initialize();

	IKDOlapServer getServer();

	IKDCube getCube();

	IKDQueryView query(IKDOlapRequest request);

	IKDQueryView query(IKDOlapRequest[] requests);

	/**
	 * 执行（保存数据）
	 */
	CubeDataResult execute(IKDOlapRequest request);

	IKDQueryView get(IKDOlapRequest request);

	/**
	 * 浮动数据
	 */
	Map<String, List<List<FloatValue>>> floatData(IKDOlapRequest request);

	/**
	 * 穿透查询
	 */
	Map<MembersKey, Object[]> drill(IKDOlapRequest request);

	void close();
}
