/*
 * Task built from a cube, its dimension list and stats; the inherited verify decides whether
 * process runs.
 */
package kd.epm.eb.olap.impl.utils.check.task;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IKDCube;

public class CubeMember extends AbstractTask {

	public CubeMember(final IKDCube cube, final List<Map<String, Object>> dimensions,
			LogStats stats) {
		super(cube, dimensions, stats);
	}

	@Override
	protected void process() {
	}

}
