/*
 * Task that runs process only when it was built with a non-empty table name.
 */
package kd.epm.eb.olap.impl.utils.check.task;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;

public class CubeDelete extends AbstractTask {

	private static final Log log = LogFactory.getLog(CubeDelete.class);

	private String tableName = null;

	public CubeDelete(final String tableName) {
		super();

		this.tableName = tableName;
	}

	@Override
	protected void process() {

	}

	/**
	 * Replaces the base checks, because this task never sets a cube, dimensions or stats.
	 */
	@Override
	protected boolean verify() {

		return StringUtils.isNotEmpty(this.tableName);
	}

}
