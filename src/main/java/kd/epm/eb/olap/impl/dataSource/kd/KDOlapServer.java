/*
 * Supplies the session factory hook of AbstractKDOlapServer: each cube passed to createSession
 * gets a new KDOlapSession built on that cube.
 */
package kd.epm.eb.olap.impl.dataSource.kd;

import kd.epm.eb.olap.api.dataSource.IKDOlapSession;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.dataSource.AbstractKDOlapServer;
import kd.epm.eb.olap.impl.dataSource.KDOlapSession;

public class KDOlapServer extends AbstractKDOlapServer {

	@Override
	protected IKDOlapSession createSession(IKDCube cube) {
		return new KDOlapSession(cube);
	}

}
