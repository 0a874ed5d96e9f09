/*
 * Task for one dimension map taken from a cube's dimension list, kept beside the base fields; its
 * verify simply defers to the base checks on cube, dimensions and stats.
 */
package kd.epm.eb.olap.impl.utils.check.task;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IKDCube;

public class DimensionCheck extends AbstractTask {

	private Map<String, Object> dimension = null;

	protected Map<String, Object> getDimension() {
		return this.dimension;
	}

	public DimensionCheck(final IKDCube cube, final List<Map<String, Object>> dimensions,
			final Map<String, Object> dimension, final LogStats stats) {
		// Delegates with a null view id.
		this(cube, dimensions, dimension, stats, null);
	}

	public DimensionCheck(final IKDCube cube, final List<Map<String, Object>> dimensions,
			final Map<String, Object> dimension, final LogStats stats, final Long viewId) {
		super(cube, dimensions, stats);
		this.dimension = dimension;
	}

	@Override
	protected boolean verify() {
		return super.verify();
	}

	@Override
	public void process() {
	}
}
