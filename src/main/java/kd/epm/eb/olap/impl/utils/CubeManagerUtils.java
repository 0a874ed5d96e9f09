/*
 * Static helpers for cubes. They read a cube version from the model cache context and build a cube
 * object for an id and server, copying its number, alias and display number from the cube's model.
 * They also hold shared checker instances.
 */
package kd.epm.eb.olap.impl.utils;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCube;
import kd.epm.eb.olap.impl.utils.check.CheckCube;
import kd.epm.eb.olap.impl.utils.check.CheckDataset;
import kd.epm.eb.olap.impl.utils.check.CheckDimension;
import kd.epm.eb.olap.impl.utils.check.CheckMember;
import kd.epm.eb.olap.impl.utils.check.CheckView;

public class CubeManagerUtils {

	public static Long getCubeVersion(Long cubeId) {
		return ModelCacheContext.getCubeVersion(cubeId);
	}

	public static IKDCube loadCube(Long cubeId, IKDOlapServer server) {
		// Null and 0 are both rejected; the null test comes first, so unboxing in the 0 comparison
		// never sees null.
		if (null == cubeId || 0 == cubeId) {
			throw new KDBizException("error parameter! cubeId is null or 0.");
		}

		IKDCube cube = new KDCube(cubeId.toString(), server);
		// The same model object supplies the cube number (getCubeNumber), the alias (getName) and
		// the MODEL_CUBE_SHOWNUMBER property (getNumber).
		cube.setNumber(cube.getModelCache().getModelobj().getCubeNumber());
		cube.setAlias(cube.getModelCache().getModelobj().getName());

		cube.getProperties().setPropertyValue("MODEL_CUBE_SHOWNUMBER",
				new KDValue(cube.getModelCache().getModelobj().getNumber()));

		return cube;
	}

	/**
	 * One instance of each checker, shared by every caller through these constants.
	 */
	public static final CheckCube CHECK_CUBE = new CheckCube();
	public static final CheckDimension CHECK_DIMENSION = new CheckDimension();
	public static final CheckMember CHECK_MEMBER = new CheckMember();
	public static final CheckView CHECK_VIEW = new CheckView();
	public static final CheckDataset CHECK_DATASET = new CheckDataset();
}
