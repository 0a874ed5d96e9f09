/*
 * Base for cube data writers that holds the cube, request data, dataset id, shared result and a
 * numeric-data flag, all fixed in the constructor, and offers checks that subclasses run before
 * saving. The check methods throw KDBizException with a localized message instead of returning a
 * status, so a subclass can call them in sequence and stops at the first failure. checkCell and
 * checkCellValue act on single cells: the first filters by value type, and the second rewrites an
 * over-long text value in place.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.data.CubeDataResult;

public abstract class AbstractCubeData implements ICubeData {

	private IKDCube cube;

	protected IKDCube getCube() {
		return this.cube;
	}

	private Long datasetId = null;
	private IOlapData olapData;
	private CubeDataResult result;

	protected Long getDatasetId() {
		return this.datasetId;
	}

	protected IOlapData getOlapData() {
		return this.olapData;
	}

	protected CubeDataResult getResult() {
		return this.result;
	}

	private boolean hasNumericData = true;

	protected boolean isHasNumericData() {
		return this.hasNumericData;
	}

	public AbstractCubeData(IKDCube cube, IOlapData olapData, Long datasetId, CubeDataResult result,
			boolean hasNumericData) {
		this.cube = cube;
		this.olapData = olapData;
		this.datasetId = datasetId;
		this.result = result;
		this.hasNumericData = hasNumericData;
	}

	/**
	 * Fails when the cube is missing or its id is null.
	 */
	protected void checkCubeId() {
		if (cube == null || cube.getId() == null) {
			throw new KDBizException(ResManager.loadKDString("数据保存错误，体系id不能为空或者为零。", "AbstractCubeData_0",
					"epm-eb-olap", new Object[0]));
		}
	}

	protected void checkFactTable(String factTable) {
		if (factTable == null) {
			throw new KDBizException(ResManager.loadKDString("数据保存错误，数据事实表不能为空。", "AbstractCubeData_1",
					"epm-eb-olap", new Object[0]));
		}
	}

	/**
	 * A modifier id is required first. After that, only the first cell is sampled and later cells
	 * are not compared. When that cell is null, nothing more is checked. Its count of member
	 * numbers must equal the used dimension count, so 8 used dimensions against a cell carrying 7
	 * numbers fails.
	 */
	protected void checkOther(List<IKDCell> cells) {
		if (getOlapData() == null || getOlapData().getModifierId() == null) {
			throw new KDBizException(ResManager.loadKDString("数据保存错误，用户id不能为空。", "AbstractCubeData_2", 
					"epm-eb-olap", new Object[0]));
		}
		else {
			if (cells != null && !cells.isEmpty()) {
				IKDCell cell = cells.get(0); // 取第一个单元格校验
				if (cell != null) {
					String[] dimension = getOlapData().getUseDimension();
					if (dimension == null || dimension.length != cell.getMeta().getNumber().length) {
						throw new KDBizException(ResManager.loadKDString("数据保存错误，数据上的维度信息与体系中的维度信息不一致。",
								"AbstractCubeData_4", "epm-eb-olap", new Object[0]));
					}
				}
			}
		}
	}

	/**
	 * 返回数据类型
	 * 
	 * @param value
	 * @return Integer
	 */
	protected Integer getDataType(IKDValue value) {
		// A null value maps to 0, the same code returned for a value that is neither string, date
		// nor decimal.
		if (value == null) {
			return 0;
		}

		if (value.isString()) {
			return Integer.valueOf(MetricDataTypeEnum.TEXT.getIndex());
		} else if (value.isDate()) {
			return Integer.valueOf(MetricDataTypeEnum.DATE.getIndex());
		} else if (value.isDecimal()) {
			return Integer.valueOf(MetricDataTypeEnum.TEXT.getIndex());
		}
		return 0;
	}

	protected boolean checkCell(IKDCell cell) {
		// When this writer handles numeric data, only decimal cells qualify; otherwise every cell
		// passes.
		if (isHasNumericData()) {
			return cell.getValue().isDecimal();
		} else {
			return true;
		}
	}

	protected void checkCellValue(IKDCell cell) {
		if (cell!=null && cell.getValue().isString()) {
			String value = cell.getValue().getString();
			// Only values longer than TEXT_DATA_LENGTH are touched. They are trimmed first and
			// then cut to the limit, so surrounding whitespace is removed before any real
			// characters are lost. The shortened string is written back into the cell's own value
			// object.
			if(StringUtils.isNotEmpty(value) && value.length() > CubeOtherDataFacade.TEXT_DATA_LENGTH) {
				value =  value.trim();
				value = value.substring(0, Math.min(value.length(), CubeOtherDataFacade.TEXT_DATA_LENGTH));
				cell.getValue().setString(value);
			}
			
		}
	}
}
