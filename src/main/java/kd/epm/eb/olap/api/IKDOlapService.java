package kd.epm.eb.olap.api;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.query.IKDQueryView;

/**
 * 多维服务：查询和执行的入口
 */
public interface IKDOlapService {

	/**
	 * 查询
	 */
	IKDQueryView query(IKDOlapRequest request);

	/**
	 * 执行（保存数据）
	 */
	void execute(IKDOlapRequest request);
}
