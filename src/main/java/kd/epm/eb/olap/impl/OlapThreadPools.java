/*
 * Holds three process-wide thread pools, one for saves and two for queries, sized from system
 * properties when the class loads.
 */
package kd.epm.eb.olap.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class OlapThreadPools {

	public static final Log log = LogFactory.getLog(OlapThreadPools.class);

	/**
	 * Reads the maximum from a system property and defaults to 32. A non-integer value makes
	 * Integer.parseInt throw during class initialization.
	 */
	private static final int maxSaveThreads = Integer.parseInt(System.getProperty("BudgetSaveThreadPool.maxThreads", "32"));

	private static final ThreadPool olapSavePool = ThreadPools.newCachedThreadPool("BudgetSaveThreadPool", 8,maxSaveThreads);

	public static ThreadPool getOlapSavePool() {
		return olapSavePool;
	}

	private static final int maxQueryThreads = Integer.parseInt(System.getProperty("BudgetOlapThreadPool.maxThreads", "128"));

	private static final ThreadPool olapQueryPool = ThreadPools.newCachedThreadPool("BudgetOlapThreadPool", 8,maxQueryThreads);
	
	
	/**
	 * Sets the thread count of the fixed query pool, default 5, separately from the upper bound of
	 * the cached query pool above.
	 */
	private static final int fixQueryThreads = Integer.parseInt(System.getProperty("BudgetOlapThreadPool_1.maxThreads", "5"));
    
	private static final ThreadPool olapFixQueryPool = ThreadPools.newFixedThreadPool("BudgetOlapThreadPool_1", fixQueryThreads);
	
	public static ThreadPool getFixOlapQueryPool() {
		return olapFixQueryPool;
	}
	
	public static ThreadPool getOlapQueryPool() {
		return olapQueryPool;
	}
	
}
