/*
 * Reports a KDStateEnum and switches the server among stop, run and check.
 */
package kd.epm.eb.olap.api.dataSource;

import kd.epm.eb.olap.api.enums.KDStateEnum;

/**
 * 多维服务状态
 */
public interface IKDState {

	KDStateEnum getState();

	/** 停止 */
	void stop();

	/** 运行 */
	void run();

	/** 维护 */
	void check();
}
