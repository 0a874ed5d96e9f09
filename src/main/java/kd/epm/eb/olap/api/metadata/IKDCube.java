/*
 * A cube on one server, with a number, alias, properties, model cache and an update/remove
 * strategy. initialize, reBuilder and close govern its content, and createStrategy builds a
 * strategy that getStrategy returns.
 */
package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.base.IKDObject;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;

/**
 * 多维数据库（体系），id 为体系 id 的文本
 */
public interface IKDCube extends IKDObject {

	void setNumber(String number);

	String getNumber();

	void setAlias(String alias);

	String getAlias();

	void initialize();

	IKDOlapServer getServer();

	IModelCacheHelper getModelCache();

	/**
	 * 重新加载体系内容
	 */
	void reBuilder();

	IKDProperties getProperties();

	IKDCubeStrategy getStrategy();

	IKDCubeStrategy createStrategy();

	void close();
}
