/*
 * Binds to one cube; removeCube evicts the model cache entry keyed by the cube id parsed as a
 * long, and updateCube does nothing.
 */
package kd.epm.eb.olap.impl.metadata;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IKDCubeStrategy;

public class KDCubeStrategy implements IKDCubeStrategy {
	private IKDCube cube = null;
	
	private IKDCube getCube() {
		return cube;
	}
	
	public KDCubeStrategy(IKDCube cube) {
		this.cube = cube;
	}

	@Override
	public void updateCube() {
	
	}

	@Override
	public void removeCube() {
		ModelCacheContext.removeModel(Long.valueOf(cube.getId()));
	}
	
}
