/*
 * Routes query and execute requests. Each one checks the request, looks up the named OLAP server
 * from the KDServerManager singleton, gets that server's session for the request's cube id, and
 * hands the request to the session.
 */
package kd.epm.eb.olap.impl;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.dataSource.KDServerManager;

public class KDOlapServiceImpl extends AbstractKDOlapServiceImpl {

	@Override
	public IKDQueryView query(IKDOlapRequest request) {
		checkRequest(request);
		IKDOlapServer server = KDServerManager.getInstance().getServer(request.getOlapServerName());
		return server.getSession(request.getCubeId()).query(request);
	}
	
	@Override
	public void execute(IKDOlapRequest request) {
		checkRequest(request);
		IKDOlapServer server = KDServerManager.getInstance().getServer(request.getOlapServerName());
		server.getSession(request.getCubeId()).execute(request);
	}

}
