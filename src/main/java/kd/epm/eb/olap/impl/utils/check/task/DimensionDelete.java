/*
 * Task configured through setters rather than the constructor, so the base fields stay unset and
 * its own verify replaces the base checks.
 */
package kd.epm.eb.olap.impl.utils.check.task;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DimensionDelete extends AbstractTask {

	private Long cubeId = null;
	public void setCubeId(Long cubeId) { this.cubeId = cubeId; }

	private Map<String, Object> dimension = null;
	public void setDimension(Map<String, Object> dimension) { this.dimension = dimension;  }

	private Set<Long> viewIds = new HashSet<Long>();
	public void setViewIds(Set<Long> viewIds) { this.viewIds = viewIds;  }

	public DimensionDelete() {
		super();
	}

	@Override
	protected void process() {
	}

	/**
	 * viewIds starts as an empty set, so it fails only if set to null; an empty set passes.
	 */
	@Override
	protected boolean verify() {

		return this.cubeId != null
				&& this.dimension != null
				&& this.viewIds != null;
	}

}
