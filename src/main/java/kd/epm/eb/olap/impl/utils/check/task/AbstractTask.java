/*
 * Base class for check tasks run as Runnables, often on other threads. run calls verify and then
 * calls process only if verify returns true, so subclasses supply process and may replace verify.
 * After each run, whether it succeeded, was skipped or failed, a shared CountDownLatch is counted
 * down if one was set, and close is called.
 */
package kd.epm.eb.olap.impl.utils.check.task;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IKDCube;

public abstract class AbstractTask implements Runnable {

	protected static final Log log = LogFactory.getLog(AbstractTask.class);

	private IKDCube cube;
	private List<Map<String, Object>> dimensions;
	private RequestContext context;
	private CountDownLatch cdl;

	protected IKDCube getCube() {
		return cube;
	}

	protected List<Map<String, Object>> getDimensions() {
		return dimensions;
	}

	public void setContext(RequestContext context) {
		this.context = context;
	}

	public RequestContext getContext() {
		return context;
	}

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

	public AbstractTask() {
	}

	public AbstractTask(IKDCube cube, List<Map<String, Object>> dimensions, LogStats stats) {
		this();
		this.cube = cube;
		this.dimensions = dimensions;
		this.stats = stats;
	}

	@Override
	public void run() {
		try {
			// A false result ends the run without error, but the finally block still counts down
			// the latch and closes the task.
			if (this.verify()) {
				this.process();
			}
		} catch (Throwable ex) {
			log.error("budget-data-log : " ,ex);
			// Logging and then rethrowing lets the calling thread or executor see the failure; the
			// finally block runs before the exception leaves.
			throw ex;
		} finally {
			// The countdown sits in finally so a waiting thread is released on every outcome; a
			// null latch means no thread is waiting.
			if (this.getCdl() != null) {
				this.getCdl().countDown();
			}
			// close nulls cube, dimensions and latch, so running the same instance again fails
			// verify and counts nothing down.
			this.close();
		}
	}

	/**
	 * Both checks run so each problem gets logged; a null stats throws instead of returning false,
	 * even when an earlier check already failed.
	 */
	protected boolean verify() {
		boolean re = true;
		if (this.cube == null || this.cube.getId() == null) {
			re = false;
			log.warn("budget-olap-log : cubeId is null or 0.");
		}

		if (this.dimensions == null || this.dimensions.isEmpty()) {
			re = false;
			log.warn("budget-olap-log : dimensions is null.");
		}
		if (stats == null) {
			throw new NullPointerException("AbstractTask run error. stats is null.");
		}
		return re;
	}

	abstract protected void process();

	public void close() {
		this.cube = null;
		this.dimensions = null;
		this.cdl = null;
	}

}
