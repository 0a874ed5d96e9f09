/*
 * Base for OLAP services that checks a request before use.
 */
package kd.epm.eb.olap.impl;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.api.IKDOlapService;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;

public abstract class AbstractKDOlapServiceImpl implements IKDOlapService {


	
	/**
	 * Throws KDBizException when the request is null, when its server name is null or blank after
	 * trimming, or when its cube id is null or 0.
	 */
	protected void checkRequest(IKDOlapRequest request) {
		if(request == null) {
			throw new KDBizException("error request parameter. request is null.");
		}
		if(request.getOlapServerName() == null || "".equals(request.getOlapServerName().trim())) {
			throw new KDBizException("error request parameter. olapServer name is null.");
		}
		if(request.getCubeId() == null || request.getCubeId() == 0) {
			throw new KDBizException("error request parameter. cubeId is null or 0.");
		}
		
	}
}
