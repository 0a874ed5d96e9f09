/*
 * Abstract task that saves one batch of cells against one fact table and signals completion
 * through a shared CountDownLatch. The constructor fixes cube, request data, fact table, cells,
 * request context and log stats. The caller then injects dataset id, none-member map, member-id
 * map and the latch through setters before submitting the task. call() runs the subclass's
 * saveData and counts the latch down even on failure. query and the executeAddNew, executeUpdate
 * and executeDelete helpers pass the task's state and its hasNumericData flag to the query,
 * insert, update and delete helpers for the same fact table.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.data.CubeDataResult;

/**
 * 具体节点单元格数据读取及保存抽象类
 */
public abstract class AbstractDataFacade implements Callable<CubeDataResult> {

	private IKDCube cube = null;

	protected IKDCube getCube() {
		return this.cube;
	}

	private IOlapData olapData = null;

	protected IOlapData getOlapData() {
		return this.olapData;
	}

	private Long datasetId = null;

	public void setDatasetId(Long datasetId) {
		this.datasetId = datasetId;
	}

	public Long getDatasetId() {
		return this.datasetId;
	}

	/**
	 * Set by the caller and passed on only to the insert writer in executeAddNew.
	 */
	private Map<String, Long> noneMemberMap = null;

	public void setNoneMemberMap(Map<String, Long> noneMemberMap) {
		this.noneMemberMap = noneMemberMap;
	}

	public Map<String, Long> getNoneMemberMap() {
		return this.noneMemberMap;
	}

	private String factTable = null;

	protected void setFactTable(String factTable) {
		this.factTable = factTable;
	}

	protected String getFactTable() {
		return this.factTable;
	}

	private List<IKDCell> cells = null;

	protected List<IKDCell> getCells() {
		return this.cells;
	}

	private RequestContext context = null;

	protected RequestContext getContext() {
		return this.context;
	}

	private LogStats stats = null;

	protected LogStats getStats() {
		return this.stats;
	}

	private Map<String, Set<Long>> memberIdsMap = null;

	public void setMemberIdsMap(Map<String, Set<Long>> memberIdsMap) {
		this.memberIdsMap = memberIdsMap;
	}

	public Map<String, Set<Long>> getMemberIdsMap() {
		return this.memberIdsMap;
	}

	/**
	 * Shared by all tasks of one save run, whose count equals the number of tasks; setCount must
	 * run before call(), which dereferences it.
	 */
	private CountDownLatch count = null;

	public void setCount(CountDownLatch count) {
		this.count = count;
	}

	public CountDownLatch getCount() {
		return this.count;
	}

	public AbstractDataFacade(IKDCube cube, IOlapData olapData, String factTable, List<IKDCell> cells,
			RequestContext context, LogStats stats) {
		this.cube = cube;
		this.olapData = olapData;
		this.factTable = factTable;
		this.cells = cells;
		this.context = context;
		this.stats = stats;
	}

	@Override
	public CubeDataResult call() throws Exception {
		CubeDataResult result = null;
		// The latch is released in finally so the thread waiting on it is not left blocked when
		// saveData throws; the exception still reaches the Future.
		try {
			result = saveData();
		} finally {
			this.getCount().countDown();
		}
		return result;
	}

	protected abstract CubeDataResult saveData();

	protected abstract boolean hasNumericData();

	/**
	 * Collects each cell's dimension key into a set so that cells sharing a key are requested
	 * once, then queries this fact table restricted to the member ids gathered per dimension.
	 */
	public Map<String, IKDCell> query() {
		Set<Long> cellKeys = new HashSet<>(getCells().size());
		for (IKDCell cell : getCells()) {
			cellKeys.add(cell.getDimKey(getOlapData(), null));
		}
		return CubeDataQuery.get().query(getFactTable(), getMemberIdsMap(), cellKeys, hasNumericData());
	}

	/**
	 * Each execute helper builds a fresh writer from this task's state and returns its int[] for
	 * this fact table; only the insert writer also receives the none-member map.
	 */
	public int[] executeAddNew(List<IKDCell> cells, CubeDataResult result) {
		return CubeDataAddnew.get(getCube(), getOlapData(), getDatasetId(), getNoneMemberMap(), result,
				hasNumericData()).execute(getFactTable(), cells);
	}
	
	protected int[] executeUpdate(List<IKDCell> cells, CubeDataResult result) {
		return CubeDataUpdate.get(getCube(), getOlapData(), getDatasetId(), result,
				hasNumericData()).execute(getFactTable(), cells);
    }

	public int[] executeDelete(List<IKDCell> cells, CubeDataResult result) {
		return CubeDataDelete.get(getCube(), getOlapData(), getDatasetId(), result,
				hasNumericData()).execute(getFactTable(), cells);
	}

}
