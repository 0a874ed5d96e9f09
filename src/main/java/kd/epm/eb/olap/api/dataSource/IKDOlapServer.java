/*
 * Represents one named olap server with credentials, properties, state and a cube manager.
 * Sessions are obtained per cube id, optionally with a state check.
 */
package kd.epm.eb.olap.api.dataSource;

import kd.epm.eb.olap.api.base.IKDProperties;

/**
 * 多维服务
 */
public interface IKDOlapServer {

	String getUserName();

	String getPassword();

	IKDProperties getProperties();

	void initialize();

	String getServerName();

	IKDState getState();

	IKDCubeManager getCubeManager();

	IKDCubeManager createCubeManager();

	IKDOlapSession getSession(Long cubeId);

	/**
	 * @param hasCheck 是否检测服务状态
	 */
	IKDOlapSession getSession(Long cubeId, boolean hasCheck);

	void close();
}
