/*
 * Base for query tasks that run as Callables. Subclasses supply check, query and getResult, and
 * call runs query only when check passes. The cube, request, both queries and the member map are
 * fixed at construction. The latch and stats are set later through setters, and the latch must be
 * set before call, because call uses getCdl without a null check.
 */
package kd.epm.eb.olap.impl.query.task;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractBaseTask implements Callable<Object> {
	public static final Log log = LogFactory.getLog(AbstractBaseTask.class);
	private IKDCube cube;
	private IKDOlapRequest request;
	private IOlapQuery olapQuery;
	private IKDQuery query;
	private Map<String, Set<Long>> memberMap;

	protected IKDCube getCube() {
		return cube;
	}

	protected IKDOlapRequest getRequest() {
		return request;
	}

	protected IOlapQuery getOlapQuery() {
		return olapQuery;
	}

	protected IKDQuery getQuery() {
		return query;
	}

	protected Map<String, Set<Long>> getMemberMap() {
		return memberMap;
	}

	private CountDownLatch cdl = null;

	public void setCdl(CountDownLatch cdl) {
		this.cdl = cdl;
	}

	public CountDownLatch getCdl() {
		return cdl;
	}

	private LogStats stats = null;

	public void setStats(LogStats stats) {
		this.stats = stats;
	}

	public LogStats getStats() {
		return stats;
	}

	public AbstractBaseTask(@NotNull IKDCube cube, @NotNull IKDOlapRequest request,
			@NotNull IOlapQuery olapQuery, @NotNull IKDQuery query,
			Map<String, Set<Long>> memberMap) {
		this.cube = cube;
		this.request = request;
		this.olapQuery = olapQuery;
		this.query = query;
		this.memberMap = memberMap;
	}

	@Override
	public Object call() throws Exception {
		try {
			if (check()) {
				query();
			}
		} finally {
			// Counting down in finally releases the waiting thread even when check or query
			// throws; the exception then propagates and getResult is not reached.
			getCdl().countDown();
		}
		// This also runs when check returns false, so a subclass result must make sense when query
		// never ran.
		return getResult();
	}

	protected abstract boolean check();

	protected abstract void query();

	protected abstract Object getResult();
}
