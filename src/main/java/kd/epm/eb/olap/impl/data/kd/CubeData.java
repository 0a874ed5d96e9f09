/*
 * Collects the cells for one cube save, validates them, routes each to a fact table and then
 * writes all groups in parallel. The constructor resolves the used dimensions, the positions of
 * the account and version dimensions, and the cube's fact-table keys. addCell is called once per
 * cell: it checks the numeric range and the members, records member ids per dimension, and puts
 * numeric cells into partCells under their fact table and other cells into otherCells. update()
 * then runs one CubeDataFacade per fact table, plus one CubeOtherDataFacade for the other cells,
 * on the save pool. It waits for all of them and merges their results into a single
 * CubeDataResult, so every cell must be added before update is called.
 */
package kd.epm.eb.olap.impl.data.kd;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.OlapThreadPools;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;

public class CubeData {

	private static final Log log = LogFactory.getLog(CubeData.class);

	// 用于收集数据
	private Map<String, List<IKDCell>> partCells = new ConcurrentHashMap<>();
	protected Map<String, List<IKDCell>> getPartCells() {
		return this.partCells;
	}

	/**
	 * Maps a fact table name to the dataset id of the account that routed a cell there; updateData
	 * reads it to give each task its dataset id.
	 */
	private Map<String, Long> tableSetMap = new ConcurrentHashMap<>();
	protected Map<String, Long> getTableSetMap() {
		return this.tableSetMap;
	}

	/**
	 * Cells whose metric is not numeric; they skip fact-table routing and are saved together by
	 * one CubeOtherDataFacade.
	 */
	private List<IKDCell> otherCells = new LinkedList<>();
	protected List<IKDCell> getOtherCells() {
		return this.otherCells;
	}

	private Long cubeId = null;

	private IKDCube cube = null;

	private IOlapData olapData = null;

	/**
	 * Maps a dimension number to the ids of every member used by any added cell, in insertion
	 * order; tasks receive only a read-only view of it.
	 */
	private Map<String, Set<Long>> memberIdsMap = new ConcurrentHashMap<>();
	protected Map<String, Set<Long>> getMemberIdsMap() {
		return Collections.unmodifiableMap(this.memberIdsMap);
	}

	private boolean addTo = false;

	public void setAddTo(boolean addTo) {
		this.addTo = addTo;
	}

	public boolean isAddTo() {
		return this.addTo;
	}

	private boolean ignTransaction = false;

	public void setIgnTransaction(boolean ignTransaction) {
		this.ignTransaction = ignTransaction;
	}

	public boolean isIgnTransaction() {
		return this.ignTransaction;
	}

	private boolean ignText = false;

	public void setIgnText(boolean ignText) {
		this.ignText = ignText;
	}

	public boolean isIgnText() {
		return this.ignText;
	}

	/**
	 * Position of the account dimension in the used-dimension list, set in init; getPartTable
	 * reads the cell's member number at this index, and verIndex below works the same way for
	 * version.
	 */
	private int accIndex = 0;

	private int verIndex = 0;

	private Dimension accountDim = null;

	private Dimension versionDim = null;

	// 用于记录运行日志
	private LogStats stats = null;

	/**
	 * Created lazily, so init and update write to the same LogStats instance.
	 */
	protected LogStats getStats() {
		if (this.stats == null) {
			this.stats = new LogStats("budget-data-log : ");
		}
		return this.stats;
	}

	public CubeData(IKDCube cube, IOlapData olapData) {
		this.cube = cube;
		this.olapData = olapData;
		init();
	}

	/**
	 * When the request has no dimensions of its own, this falls back to the model's dimension list
	 * for the dataset, or to the list for the business model when no dataset is given.
	 */
	private final void init() {
		this.getStats().addInfo("begin process save cubeData.");
		this.cubeId = Long.valueOf(cube.getId());

		List<Dimension> dimensions = olapData.getUseDimensions();
		if (dimensions == null) {
			if (olapData.getDatasetId() != null) {
				dimensions = cube.getModelCache().getDimensionList(olapData.getDatasetId());
			} else {
				dimensions = cube.getModelCache().getDimensionListByBusModel(olapData.getBusModelId());
			}
		}

		Map<String, Dimension> dimensionMap = olapData.getDimensionMap();
		if (dimensionMap == null) {
			// The built map is stored back on olapData for reuse; Collectors.toMap throws
			// IllegalStateException if two dimensions share a number.
			dimensionMap = dimensions.stream().collect(Collectors.toMap(BaseCache::getNumber, dim -> dim));
			olapData.setDimensionMap(dimensionMap);
		}

		Dimension dimension = null;
		Map<String, Integer> dimIndexMap = new HashMap<>(dimensions.size());
		int dimCount = dimensions.size();
		// A null dimension aborts the save; each dimension number is mapped to its position, so an
		// account dimension third in the list gives accIndex 2.
		for (int i = 0; i < dimCount; i++) {
			dimension = dimensions.get(i);
			if (dimension == null) {
				throw new KDBizException(ResManager.loadKDString("数据保存失败，维度参数不能为空", "CubeData_6", "epm-eb-olap", new Object[0]));
			}
			dimIndexMap.put(dimension.getNumber(), Integer.valueOf(i));
		}

		this.accIndex = dimIndexMap.get(SysDimensionEnum.Account.getNumber());
		this.verIndex = dimIndexMap.get(SysDimensionEnum.Version.getNumber());
		this.accountDim = dimensionMap.get(SysDimensionEnum.Account.getNumber());
		this.versionDim = dimensionMap.get(SysDimensionEnum.Version.getNumber());

		this.factKeyMap.putAll(OlapTableUtils.queryFactTableKey(this.cubeId));
	}

	public void addCell(IKDCell cell) {
		if(cell != null && cell.getMeta() != null) {
			// 此处校验，不必再去数据库校验了
			if(cell.getValue().isDecimal()) {
				BigDecimal value = cell.getValue().getDecimal();
				// The range check runs before any member lookup, so an out-of-range value fails
				// addCell without recording member ids.
				if(value.compareTo(BgConstant.MAX_VALUE) > 0 || value.compareTo(BgConstant.MIN_VALUE) < 0) {
					String dataStr = Arrays.toString(cell.getMeta().getNumber());
					String valueStr = value.stripTrailingZeros().toPlainString();// 防止科学计算法
					throw new KDBizException(ResManager.loadResFormat("最大允许输入18位数值，(%1)存在数值(%2)超出范围，请重新输入。", "CubeData_10", "epm-eb-olap", new Object[]{dataStr,valueStr}));
				}
			}
			
			String memberNum = null;
			Dimension dimension = null;
			View view = null;
			Member member = null;
			Set<Long> memberIds = null;
			Boolean hasNumeric = Boolean.TRUE;
			Long viewId = null;
			
			// Member numbers are matched to dimensions by position: the cell's i-th number belongs
			// to the i-th used dimension.
			int dimCount = cell.getMeta().getNumber().length;
			for (int i = 0; i < dimCount; i++) {
				dimension = olapData.getUseDimensions().get(i);
				viewId = olapData.getViews() != null ? olapData.getViews().get(dimension.getNumber()) : null;
				view = dimension.getView(viewId);
				memberNum = cell.getMeta().getNumber()[i];
				// The member is looked up in the configured view first and, if absent there, in
				// the whole dimension; the save fails only when both lookups miss.
				member = view != null ? view.getMember(memberNum) : dimension.getMember(memberNum);
				if (member == null) {
					if(view != null) {
						member = dimension.getMember(memberNum);
					}
					if(member == null) {
						throw new KDBizException(ResManager.loadResFormat("维度（%1）下指定编码（%2）的维度成员不存在。", "CubeData_9", "epm-eb-olap", new Object[]{dimension.getName(),memberNum}));
					}
				}

				// Only the Metric dimension decides numeric versus text, so a cell without a
				// Metric number stays numeric. Each metric's result is cached by member number: a
				// CURRENCY, NONMONETARY or RATE member gives TRUE, and any other datatype gives
				// FALSE.
				if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
					hasNumeric = getMetric_text().get(member.getNumber());
					if (hasNumeric == null) {
						if (MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype())
								|| MetricDataTypeEnum.NONMONETARY.getIndex().equals(member.getDatatype())
								|| MetricDataTypeEnum.RATE.getIndex().equals(member.getDatatype())) { 
							hasNumeric = Boolean.TRUE;
						} else {
							hasNumeric = Boolean.FALSE;
						}
						getMetric_text().put(member.getNumber(), hasNumeric);
					}
				}
				// Ids are recorded for every dimension before routing, so a text cell dropped
				// under ignText still adds its members to the filters.
				memberIds = memberIdsMap.computeIfAbsent(dimension.getNumber(),
						key -> Sets.newLinkedHashSetWithExpectedSize(100));
				memberIds.add(member.getId());
			}

			if (hasNumeric) {
				Set<String> factTables = getPartTable(cell);
				// A numeric cell must resolve to exactly one fact table; none, or more than one,
				// aborts the save.
				if(factTables == null || factTables.isEmpty()) {
					throw new KDBizException(ResManager.loadKDString("数据保存失败，数据事实表不能为空。", "CubeData_0", "eb-epm-olap", new Object[0]));
				}
				if(factTables.size() > 1) {
					throw new KDBizException(ResManager.loadKDString("数据保存失败，一条数据不能存在多个数据事实表。", "CubeData_5", "eb-epm-olap", new Object[0]));
				}
				 
				String factTable = factTables.iterator().next();
				// Each group is a synchronized list kept in a concurrent map keyed by fact table.
				List<IKDCell> cells = partCells.computeIfAbsent(factTable,
						key -> Collections.synchronizedList(new LinkedList<>()));
				cells.add(cell);

			} else if (!isIgnText()) {
				this.getOtherCells().add(cell);
			}
		}
	}
	
	/**
	 * Maps a metric member number to whether its datatype is numeric; addCell fills it lazily.
	 */
	private Map<String, Boolean> metric_text = new HashMap<>(16);
	protected Map<String, Boolean> getMetric_text() {
		return metric_text;
	}

	private Map<String, String> factKeyMap = new ConcurrentHashMap<>();

	/**
	 * Passed with factKeyMap to every getFactDataTable call, so all cells of this save share it.
	 */
	private Map<String, Set<String>> factCacheMap = new ConcurrentHashMap<>();

	private Set<String> getPartTable(IKDCell cell) {
		if (cell == null) {
			return null;
		}

		// Only the account and version members choose the fact table. Each table found is mapped
		// to the account's dataset id, so the last cell routed to a table decides its dataset id.
		String accountNumber = cell.getMeta().getNumber()[accIndex];
		Member account = accountDim.getMember(accountNumber);
 
		String versionNumber = cell.getMeta().getNumber()[verIndex];
		Member version = versionDim.getMember(versionNumber);
 
		Set<String> factTables = OlapTableUtils.getFactDataTable(cubeId, account, version, factKeyMap,
				factCacheMap, null);
		if(factTables != null) {
			for (String factTable : factTables) {
				getTableSetMap().put(factTable, account.getDatasetId());
			}
		}
		return factTables;
	}

	public CubeDataResult update() {
		// Stats are logged in finally so the run log is written even when the save throws; the
		// accumulated result is returned only on success.
		this.getStats().add("begin save cubeData.");
		try {
			this.updateData();
		} finally {
			this.getStats().addInfo("end save cubeData.");
			log.info(this.getStats().toString());
		}
		return this.getResult();
	}

	private CubeDataResult result = new CubeDataResult();
	
	public CubeDataResult getResult() {
		return result;
	}


	/**
	 * 多线程更新数据
	 */
	protected void updateData() {
		// With nothing collected, no task is started and the result stays empty.
		if (getPartCells().isEmpty() && getOtherCells().isEmpty()) {
			this.getStats().addInfo("partCells is null");
			return;
		}
		this.getStats().addInfo("partCells size =" + getPartCells().size());
		
		Map.Entry<String, List<IKDCell>> entry = null;
		String factTable = null;
		Long datasetId = null;
		List<IKDCell> cells = null;
		
		// One thread-pool context is created up front and handed to every task.
		RequestContext context = RequestContextCreator.createForThreadPool();
		// 任务列表
		List<AbstractDataFacade> tasks = new ArrayList<>(getPartCells().size() + 1);
		
		List<Future<CubeDataResult>> futures = new ArrayList<>(getPartCells().size() + 1);
		
		// None-member ids are queried once per save and shared by all fact-table tasks.
		Map<String, Long> noneMemberMap = MemberServiceHelper.queryNoneMemberIds(Long.valueOf(cube.getId()));
		
		Iterator<Map.Entry<String, List<IKDCell>>> iterator = getPartCells().entrySet().iterator();
		while(iterator.hasNext()) {
			entry = iterator.next();
			factTable = entry.getKey();
			datasetId = getTableSetMap().get(factTable);
			cells = entry.getValue();
			CubeDataFacade task = new CubeDataFacade(this.cube, this.olapData, factTable, cells, context, getStats());

			task.setDatasetId(datasetId); 
			task.setNoneMemberMap(noneMemberMap);
			task.setMemberIdsMap(getMemberIdsMap());
			task.setAddTo(isAddTo()); 
			task.setIgnTransaction(isIgnTransaction()); 

			tasks.add(task);
		}
		// Text cells run as one extra task that has no fact table.
		if (!getOtherCells().isEmpty()) {

			CubeOtherDataFacade task = new CubeOtherDataFacade(this.cube, this.olapData, null, this.getOtherCells(), context, getStats());
			task.setMemberIdsMap(getMemberIdsMap());
			tasks.add(task);
		}

		// 多线程执行
		RequestContext currentContext = RequestContext.getOrCreate();
		// One count per task, so three fact tables plus text cells give 4; each task's call()
		// counts down in finally.
		CountDownLatch cdl = new CountDownLatch(tasks.size());
		for (AbstractDataFacade cubeDataTask : tasks) {
			cubeDataTask.setCount(cdl);
			Future<CubeDataResult> result =OlapThreadPools.getOlapSavePool().submit(cubeDataTask, currentContext);
			if (result != null) {
				futures.add(result);
			}
		}

		try {
			// An interrupt while waiting ends the save with a KDBizException carrying the
			// interrupt's message.
			cdl.await();
		} catch (InterruptedException ex) {
			log.error("budget-data-log : ", ex);
			throw new KDBizException(ex.getMessage());
		}

		//收集结果
		for (Future<CubeDataResult> future : futures) {
			// Futures are merged in submission order; the first failing one is rethrown as
			// KDBizException, and results after it are not merged.
			try {
				getResult().merge(future.get());
			} catch (Exception e) {
				throw new KDBizException(e.getMessage());
			}
		}
	}

}
