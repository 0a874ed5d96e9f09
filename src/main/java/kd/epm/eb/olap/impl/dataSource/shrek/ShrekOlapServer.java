/*
 * Subclass of AbstractKDOlapServer whose createSession hook builds no session and returns null for
 * every cube it is given.
 */
package kd.epm.eb.olap.impl.dataSource.shrek;

import kd.epm.eb.olap.api.dataSource.IKDOlapSession;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.dataSource.AbstractKDOlapServer;

public class ShrekOlapServer extends AbstractKDOlapServer {

	@Override
	protected IKDOlapSession createSession(IKDCube cube) {
		// 连接方式尚未实现
		return null;
	}

}
