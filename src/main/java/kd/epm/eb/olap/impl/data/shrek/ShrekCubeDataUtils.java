/*
 * Writes the numeric and text values of saved cells into cubes, one writer per dataset. beforeSave
 * resets the writer and dimension maps, reads whether non-numeric values are to be skipped and
 * finds where the Account dimension sits in the request's dimension list. addCell resolves each
 * cell's dataset, opens that dataset's writer on first use and hands it the cell's members,
 * rearranged to the dataset's own dimensions. afterSave closes every writer and reports the first
 * close failure. The maps are null until beforeSave runs, so addCell and afterSave depend on it
 * running first.
 */
package kd.epm.eb.olap.impl.data.shrek;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.data.AbstractCubeDataUtils;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.utils.PropertyUtils;
import kd.epm.eb.olap.service.AlgoCalcUtils;

/**
 * 小云雀数据保存：明细、有权限且未锁定的单元格按数据集写入小云雀cube
 */
public class ShrekCubeDataUtils extends AbstractCubeDataUtils {

	private static final long serialVersionUID = 6358021564392875261L;

	private static final Log log = LogFactory.getLog(ShrekCubeDataUtils.class);

	/**
	 * Returns a new instance on every call, so the writer and dimension maps of one save are never
	 * shared with another.
	 */
	public static ShrekCubeDataUtils get(IKDCube cube, IOlapData olapData, IKDProperties properties) {
		return new ShrekCubeDataUtils(cube, olapData, properties);
	}

	public ShrekCubeDataUtils(IKDCube cube, IOlapData olapData, IKDProperties properties) {
		super(cube, olapData, properties);
	}

	/**
	 * 数据集id -> 写入器
	 */
	private Map<Long, BgmdOlapWriter> writers = null;

	/**
	 * 数据集id -> 数据集维度
	 */
	private Map<Long, List<Dimension>> datasetDims = null;

	/**
	 * Set from the request properties in beforeSave; when true, addCell drops any non-empty value
	 * that is not a decimal, so text and date cells are not written.
	 */
	private boolean ignText = false;

	/**
	 * Position of Account in the request's dimension list, or -1 when the request has none; at -1
	 * the dataset can only come from the request itself.
	 */
	private int accIndex = -1;

	@Override
	protected void beforeSave() {
		writers = new HashMap<>(2);
		datasetDims = new HashMap<>(2);
		ignText = PropertyUtils.isIgnSaveOtherData(this);
		String[] useDimension = getOlapData().getUseDimension();
		// The loop does not break, so if Account appeared twice the last position would win.
		for (int i = 0; i < useDimension.length; i++) {
			if (SysDimensionEnum.Account.getNumber().equals(useDimension[i])) {
				accIndex = i;
			}
		}
	}

	@Override
	protected void addCell(IKDCell cell) {
		IKDValue value = cell.getValue();
		// A dropped cell is neither added to the result cells nor marks the result partial. Empty
		// values pass this test and go on to be written as null through getValue.
		if (ignText && value != null && !value.isEmpty() && !value.isDecimal()) {
			return;
		}
		Long datasetId = getDatasetId(cell);
		BgmdOlapWriter writer = getWriter(datasetId);

		// 按数据集维度组织成员，数据中缺少的维度取其空成员
		String[] useDimension = getOlapData().getUseDimension();
		String[] numbers = cell.getMeta().getNumber();
		// Pairs each request dimension with the member at the same position, so the cell's number
		// array must be at least as long as the dimension list.
		Map<String, String> cellMembers = new HashMap<>(useDimension.length);
		for (int i = 0; i < useDimension.length; i++) {
			cellMembers.put(useDimension[i], numbers[i]);
		}
		Map<String, String> memberMap = new HashMap<>(useDimension.length);
		// Only the dataset's dimensions reach the writer: request dimensions the dataset lacks are
		// dropped, and a dataset dimension the request lacks, such as Project when the request has
		// no Project, takes that dimension's none number.
		for (Dimension dimension : datasetDims.get(datasetId)) {
			String number = cellMembers.get(dimension.getNumber());
			memberMap.put(dimension.getNumber(), number != null ? number : dimension.getNoneNumber());
		}

		// A cell the writer accepts is recorded in the result; a refused cell leaves the result
		// marked PARTIAL_SUCCESS and is not recorded.
		if (writer.addValue(new BGCell(memberMap, getValue(value)))) {
			getResult().getCells().add(cell);
		} else {
			getResult().setResult(CubeDataResult.PARTIAL_SUCCESS);
		}
	}

	@Override
	protected void afterSave() {
		// Only the first failure is kept, and the loop still closes the remaining writers after
		// one throws.
		Exception error = null;
		for (BgmdOlapWriter writer : writers.values()) {
			try {
				writer.close();
			} catch (Exception ex) {
				log.error("budget-data-log : ", ex);
				if (error == null) {
					error = ex;
				}
			}
		}
		// Cleared before the error is thrown, so the closed writers cannot be closed a second time
		// by a later call.
		writers.clear();
		if (error != null) {
			// The first failure's message fills the %1 slot, or an empty string when it has none.
			throw new KDBizException(ResManager.loadResFormat("数据保存失败(%1)", "ShrekCubeDataUtils_1",
					"epm-eb-olap", error.getMessage() != null ? error.getMessage() : ""));
		}
	}

	/**
	 * 单元格所属数据集：请求指定的数据集，否则取科目所在的数据集
	 */
	private Long getDatasetId(IKDCell cell) {
		Long datasetId = getOlapData().getDatasetId();
		// A dataset id on the request wins for every cell; 0 counts as unset. Example: with no
		// dataset on the request and Account at position 1, a cell numbered {E0101, A001, ...}
		// takes the dataset of member A001.
		if ((datasetId == null || datasetId == 0L) && accIndex >= 0) {
			Member account = getCube().getModelCache().getMember(SysDimensionEnum.Account.getNumber(),
					cell.getMeta().getNumber()[accIndex]);
			datasetId = account != null ? account.getDatasetId() : null;
		}
		if (datasetId == null || datasetId == 0L) {
			// Thrown from addCell when neither the request nor the account gives a dataset,
			// stopping the save at that cell.
			throw new KDBizException(ResManager.loadKDString("数据保存失败，数据集不能为空。", "ShrekCubeDataUtils_0",
					"epm-eb-olap", new Object[0]));
		}
		return datasetId;
	}

	private BgmdOlapWriter getWriter(Long datasetId) {
		// Writers are cached per dataset id, and datasetDims is filled in the same branch, so
		// addCell's lookup of the dataset's dimensions finds an entry once this returns.
		BgmdOlapWriter writer = writers.get(datasetId);
		if (writer == null) {
			IModelCacheHelper modelCache = getCube().getModelCache();
			List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
			List<String> writeDims = new ArrayList<>(dimensions.size());
			for (Dimension dimension : dimensions) {
				writeDims.add(dimension.getNumber());
			}
			String cubeNumber = AlgoCalcUtils.getCubeNumber(datasetId);
			IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelCache, datasetId);
			// 权限、锁定已在保存前校验，写入时不再校验锁定
			if (PropertyUtils.hasDataByAddTo(this)) {
				writer = BgmdShrekDao.getInstance().saveIncr(modelCache, cubeNumber, writeDims, dataLockCache, false,
						Collections.emptyList());
			} else {
				writer = BgmdShrekDao.getInstance().save(modelCache, cubeNumber, writeDims, dataLockCache, false,
						Collections.emptyList());
			}
			writers.put(datasetId, writer);
			datasetDims.put(datasetId, dimensions);
		}
		return writer;
	}

	/**
	 * Empty or null values become null; decimals and dates keep their own types, and anything else
	 * is passed as its string.
	 */
	private Object getValue(IKDValue value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		if (value.isDecimal()) {
			return value.getDecimal();
		} else if (value.isDate()) {
			return value.getDate();
		}
		return value.getString();
	}
}
