/*
 * Registers olap servers by class name, returns them by server name, and closes one or all of
 * them; initialize and close bracket the manager.
 */
package kd.epm.eb.olap.api.dataSource;

import kd.epm.eb.olap.api.base.IKDObject;
import kd.epm.eb.olap.api.base.IKDProperties;

/**
 * 多维服务管理：注册、获取和关闭多维服务
 */
public interface IKDServerManager extends IKDObject {

	IKDProperties getProperties();

	void initialize();

	/**
	 * 按类名注册多维服务
	 */
	void registerServer(String serverClass);

	IKDOlapServer getServer(String serverName);

	void closeServer(String serverName);

	/**
	 * 关闭所有多维服务
	 */
	void closeServer();

	void close();
}
