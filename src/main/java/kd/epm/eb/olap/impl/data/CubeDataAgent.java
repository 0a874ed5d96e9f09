/*
 * Picks the save implementation. When ShrekOlapServiceHelper reports Shrek started it uses
 * ShrekCubeDataUtils, otherwise CubeDataUtils, and it returns that utility's result. A missing
 * cube or no cells to save yields a fresh result whose status defaults to SUCCEED.
 */
package kd.epm.eb.olap.impl.data;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.kd.CubeDataUtils;
import kd.epm.eb.olap.impl.data.shrek.ShrekCubeDataUtils;

public class CubeDataAgent {

	public static CubeDataAgent get() {
		return new CubeDataAgent();
	}

	/**
	 * Request-based variant. It also tags the save with a traceId, the JSON form of the default id
	 * codes built from the request id, and leaves view ids to be loaded lazily.
	 */
	public CubeDataResult save(IKDCube cube, IKDOlapRequest request) {
		if (cube == null || request == null || request.getOlapData() == null
				|| request.getOlapData().getCells() == null || request.getOlapData().getCells().isEmpty()) {
			return new CubeDataResult();
		}
		CubeDataResult result;
		if (!ShrekOlapServiceHelper.isStartShrek()) {
			CubeDataUtils utils = CubeDataUtils.get(cube, request.getOlapData(), request.getProperties());
			utils.setPropertyValue("traceId", KDValue
					.valueOf(JSON.toJSONString(ShrekIdCodeUtils.getDefaultIdCodes(request.getId(), null))));
			result = utils.save();
		} else {
			ShrekCubeDataUtils utils = ShrekCubeDataUtils.get(cube, request.getOlapData(), request.getProperties());
			utils.setPropertyValue("traceId", KDValue
					.valueOf(JSON.toJSONString(ShrekIdCodeUtils.getDefaultIdCodes(request.getId(), null))));
			result = utils.save();
		}
		return result;
	}

	/**
	 * Variant for callers that already hold the view ids. No traceId is set here, and a null
	 * viewIds map makes the utility load them itself.
	 */
	public CubeDataResult save(IKDCube cube, final IOlapData olapData, IKDProperties properties,
			Map<String, Long> viewIds) {
		if (cube == null || (olapData == null || olapData.getCells() == null || olapData.getCells().isEmpty())) {
			return new CubeDataResult();
		}
		CubeDataResult result;
		if (!ShrekOlapServiceHelper.isStartShrek()) {
			CubeDataUtils utils = CubeDataUtils.get(cube, olapData, properties);
			utils.setViewIds(viewIds);
			result = utils.save();
		} else {
			ShrekCubeDataUtils utils = ShrekCubeDataUtils.get(cube, olapData, properties);
			utils.setViewIds(viewIds);
			result = utils.save();
		}
		return result;
	}

}
