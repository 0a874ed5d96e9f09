/*
 * A cell of a budget data set, fixed by an array of member numbers with one entry per dimension in
 * order, plus a current value and an old value. The static of factories build cells from raw
 * member arrays, budget data records, OLAP engine cells, member keys, or arrays whose first slot
 * is the value. Leaf status, write permission, the two string keys and the two numeric dimension
 * keys are derived from the member numbers on first request and cached in fields, so later calls
 * on the same instance reuse them. Callers must pass dimension arrays or lists in the same order
 * as the member numbers.
 */
package kd.epm.eb.olap.impl.metadata;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.Cell;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCellMeta;
import kd.epm.eb.olap.api.metadata.IOlapBase;
import kd.epm.eb.olap.impl.base.KDValue;

import org.jetbrains.annotations.NotNull;

/**
 * @Description 单元格，包括元数据和单元格值
 */
public final class KDCell implements IKDCell {

	private static final long serialVersionUID = -8015733594649375332L;

	/**
	 * Left null only for cells built by of(Long), which carry just an id.
	 */
	private IKDCellMeta meta = null;

	@Override
	public IKDCellMeta getMeta() {
		return meta;
	}

	private KDCell() {

	}

	/**
	 * KDCell初始化
	 *
	 * @param meta
	 *            单元格元数据（维度成员数组）
	 */
	public KDCell(IKDCellMeta meta) {
		this();
		// The constructor rejects a missing meta or an empty member array, so KDCellMeta.of(new
		// String[0]) throws; null entries inside the array are still accepted.
		if (meta == null || meta.getNumber() == null || meta.getNumber().length == 0) {
			throw new KDBizException("error cell parameter. meta is null.");
		}
		this.meta = meta;
	}

	/**
	 * Builds an id-only cell with no metadata; its value and old value stay NULL_VALUE.
	 */
	public static IKDCell of(Long id) {
		IKDCell cell = new KDCell();
		cell.setId(id);
		return cell;
	}

	private Long id = null;

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Starts as NULL_VALUE, and setValue keeps it that way for null or empty input, so getValue
	 * never returns null.
	 */
	private IKDValue value = KDValue.NULL_VALUE;

	/**
	 * 数值
	 */
	@Override
	public IKDValue getValue() {
		return value;
	}

	/**
	 * 数值，空值时置为NULL_VALUE
	 *
	 * @param value
	 */
	@Override
	public void setValue(IKDValue value) {
		this.value = value;
		// Null and empty values both collapse to the shared NULL_VALUE.
		if (this.value == null || this.value.isEmpty()) {
			this.value = KDValue.NULL_VALUE;
		}
	}

	/**
	 * 旧值
	 */
	private IKDValue oldValue = KDValue.NULL_VALUE;

	@Override
	public IKDValue getOldValue() {
		return oldValue;
	}

	@Override
	public void setOldValue(IKDValue oldValue) {
		this.oldValue = oldValue;
		if (this.oldValue == null || this.oldValue.isEmpty()) {
			this.oldValue = KDValue.NULL_VALUE;
		}
	}

	/**
	 * 是否明细数据（全部都是底层节点）
	 */
	@Override
	public boolean isDetail(IModelCacheHelper cacheHelper, String[] dimensions, Map<String, Long> viewIds) {
		// Missing inputs return false without filling the cache, so a later call with valid inputs
		// still performs the check.
		if (cacheHelper == null || dimensions == null || dimensions.length == 0) {
			return false;
		}
		// Once detail is set, by this method or by setDetail, later calls return it without
		// looking at cacheHelper or the dimensions passed.
		if (detail == null) {
			boolean verify = true;
			// The dimension list must line up one to one with the member numbers, otherwise a
			// business exception is thrown.
			if (dimensions.length != getMeta().getNumber().length) {
				throw new KDBizException(ResManager.loadKDString("数据的维度数量与数据集的维度数量不匹配。", "KDCell_1", "epm-eb-olap", new Object[0]));
			}
			for (int i = 0, in = getMeta().getNumber().length; i < in && verify; i++) {
				String dimNumber = dimensions[i];
				String memNumber = getMeta().getNumber()[i];
				// The view id is looked up per dimension and is null when no view map or entry
				// exists.
				Long viewId = viewIds != null ? viewIds.get(dimNumber) : null;
				Member member = cacheHelper.getMember(dimNumber, viewId, memNumber);
				if (member == null) {
					throw new KDBizException(
							new ErrorCode("EB030001", "error member number(" + dimNumber + "-" + memNumber + ", "
									+ Arrays.toString(getMeta().getNumber()) + ")! member is null."), new Object[0]);
				}
				// The loop stops at the first non-leaf member; for members [leaf, parent, leaf] it
				// ends at index 1 with false, and the third member is never looked up.
				verify = member.isLeaf();
			}

			detail = verify;
		}
		return detail;
	}

	/**
	 * Null means not yet known; getDetail reports that as false.
	 */
	private Boolean detail = null;

	/**
	 * 设置是否明细数据
	 *
	 * @param detail
	 */
	@Override
	public void setDetail(boolean detail) {
		this.detail = detail;
	}

	/**
	 * 是否明细数据（全部都是底层节点）
	 */
	@Override
	public boolean getDetail() {
		return detail != null ? detail.booleanValue() : false;
	}

	/**
	 * 是否可以修改
	 */
	private Boolean write = null;

	@Override
	public boolean hasWrite(IMemberPermCache perm, String[] dimensions) {
		// A length mismatch returns false here rather than throwing as isDetail does, and it is
		// not cached.
		if (perm == null || dimensions == null || dimensions.length == 0
				|| getMeta().getNumber().length != dimensions.length) {
			return false;
		}
		if (write == null) {
			boolean hasWrite = true;
			// The loop ends at the first dimension without write permission, and the outcome is
			// cached in write.
			for (int i = 0, in = getMeta().getNumber().length; i < in && hasWrite; i++) {
				String dimNumber = dimensions[i];
				String memberNumber = getMeta().getNumber()[i];
				hasWrite = perm.hasWritePerm(dimNumber, memberNumber);
			}
			write = hasWrite;
		}
		return write;
	}

	/**
	 * 校验数据是否被锁定
	 *
	 * @param dataLockCache
	 * @param indexs
	 *            参与锁定判断的维度序号
	 */
	@Override
	public boolean isLock(IBgmdDataLockCache dataLockCache, int[] indexs) {
		// Null inputs are reported as not locked.
		if (dataLockCache == null || indexs == null) {
			return false;
		}
		String[] number = getMeta().getNumber();

		// indexs selects positions of the member array, so members [A, B, C] with indexs {2, 0}
		// give [C, A]; an out-of-range index throws ArrayIndexOutOfBoundsException.
		String[] members = new String[indexs.length];
		for (int i = 0; i < indexs.length; i++) {
			members[i] = number[indexs[i]];
		}

		return dataLockCache.isDataLock(members);

	}

	/**
	 * 比较单元格的值是否与当前值相同
	 *
	 * @param cell
	 */
	@Override
	public boolean compareValue(IKDCell cell) {
		if (cell == null) {
			return false;
		}
		if (this == cell) {
			return true;
		}
		return getValue().compareTo(cell.getValue());
	}

	private String cellKey = null;

	/**
	 * 单元格key
	 */
	@Override
	public String getKey() {
		// Each member number is followed by '!', so members [A, B] give "A!B!"; the string is
		// built once and cached.
		if (cellKey == null) {
			StringBuilder str = new StringBuilder();
			for (int i = 0, in = getMeta().getNumber().length; i < in; i++) {
				str.append(getMeta().getNumber()[i]).append('!');
			}
			cellKey = str.toString();
		}
		return cellKey;
	}

	/**
	 * 单元格key（含维度编码）
	 */
	private String cellDimKey = null;

	@Override
	public String getKey(IOlapBase olapBase) {
		if (cellDimKey == null) {
			// Invalid input returns null without caching, so a later call with a matching olapBase
			// can still build the key.
			if (olapBase == null || olapBase.getUseDimensions() == null || olapBase.getUseDimensions().isEmpty()
					|| olapBase.getUseDimensions().size() != getMeta().getNumber().length) {
				return null;
			}
			List<Dimension> dimensions = olapBase.getUseDimensions();
			StringBuilder str = new StringBuilder();
			for (int i = 0, in = dimensions.size(); i < in; i++) {
				Dimension dimension = dimensions.get(i);
				// Each entry is shortNumber@member!, so dimensions with short numbers E and P and
				// members [A, B] give "E@A!P@B!".
				str.append(dimension.getShortNumber()).append('@').append(getMeta().getNumber()[i]).append('!');
			}
			cellDimKey = str.toString();
		}
		return cellDimKey;
	}

	@Override
	public Long getDimKey(IOlapBase olapBase) {
		// Both getDimKey overloads pass true, so the organization dimension is ignored;
		// getDimKeyByAll passes false to include it.
		return this.getDimKey(olapBase.getUseDimension(), olapBase.getDimensionMap(), olapBase.getOrgDimIndex(), true,
				null);
	}

	@Override
	public Long getDimKey(IOlapBase olapBase, LogStats stats) {
		return this.getDimKey(olapBase.getUseDimension(), olapBase.getDimensionMap(), olapBase.getOrgDimIndex(), true,
				stats);
	}

	/**
	 * 计算维度key，不忽略组织维
	 */
	@Override
	public Long getDimKeyByAll(IOlapBase olapBase) {
		return this.getDimKey(olapBase.getUseDimension(), olapBase.getDimensionMap(), olapBase.getOrgDimIndex(), false,
				null);
	}

	@Override
	public Long getDimKeyByAll(IOlapBase olapBase, LogStats stats) {
		return this.getDimKey(olapBase.getUseDimension(), olapBase.getDimensionMap(), olapBase.getOrgDimIndex(), false,
				stats);
	}

	/**
	 * Separate caches hold the key with the organization dimension ignored and the key with all
	 * dimensions.
	 */
	private Long dimKey = null;

	private Long dimKeyByAll = null;

	private Long getDimKey(String[] useDimension, Map<String, Dimension> dimensionMap, int orgIndex,
			boolean ignOrgDim, LogStats stats) {
		if (!ignOrgDim) {
			// A cached zero is treated like null, so a zero key is recalculated on the next call.
			if (dimKeyByAll == null || dimKeyByAll.longValue() == 0) {
				dimKeyByAll = BgDataUtils.calcKey(useDimension, getMeta().getNumber(), dimensionMap, ignOrgDim, stats);
			}
			return dimKeyByAll;
		}
		if (dimKey == null || dimKey.longValue() == 0) {
			dimKey = BgDataUtils.calcKey(useDimension, getMeta().getNumber(), dimensionMap, ignOrgDim, stats);
		}
		return dimKey;
	}

	public static IKDCell of(String[] metaData) {
		// A null array returns null instead of throwing; an empty array still throws in the
		// constructor.
		if (metaData == null) {
			return null;
		}
		return new KDCell(KDCellMeta.of(metaData));
	}

	public static IKDCell of(String[] metaData, BigDecimal value) {
		if (metaData == null) {
			return null;
		}
		IKDCell kdCell = new KDCell(KDCellMeta.of(metaData));
		kdCell.setValue(KDValue.valueOf(value));
		return kdCell;
	}

	public static IKDCell of(String[] metaData, String text) {
		// Empty text yields no cell at all rather than a cell with an empty value.
		if (metaData == null || StringUtils.isEmpty(text)) {
			return null;
		}
		IKDCell kdCell = new KDCell(KDCellMeta.of(metaData));
		kdCell.setValue(KDValue.valueOf(text));
		return kdCell;
	}

	public static IKDCell of(BgData bgdata, Object value, List<Dimension> dimensions) {
		if (bgdata == null || dimensions == null) {
			return null;
		}
		String[] metaData = new String[dimensions.size()];
		for (int i = 0, in = dimensions.size(); i < in; i++) {
			// Member numbers are read from the record by each dimension's number, in the list's
			// order.
			metaData[i] = bgdata.getMemberNumber(dimensions.get(i).getNumber());
		}
		IKDCell kdCell = new KDCell(KDCellMeta.of(metaData));
		// The helper may return null for unconvertible input, and setValue turns that into
		// NULL_VALUE.
		kdCell.setValue(KDCell.getValue(value));
		return kdCell;
	}

	public static IKDCell of(BgData bgdata, Object value, String[] dimensions) {
		if (bgdata == null || dimensions == null) {
			return null;
		}
		String[] metaData = new String[dimensions.length];
		for (int i = 0, in = dimensions.length; i < in; i++) {
			metaData[i] = bgdata.getMemberNumber(dimensions[i]);
		}
		IKDCell kdCell = new KDCell(KDCellMeta.of(metaData));
		kdCell.setValue(KDCell.getValue(value));
		return kdCell;
	}

	/**
	 * Strings and dates map directly; anything else goes through ConvertUtils.toDecimal, and a
	 * null result leaves the value null.
	 */
	private static IKDValue getValue(Object value) {
		IKDValue kdValue = null;
		if (value instanceof String) {
			kdValue = KDValue.valueOf((String) value);
		} else if (value instanceof Date) {
			kdValue = KDValue.valueOf((Date) value);
		} else {
			BigDecimal numeric = ConvertUtils.toDecimal(value);
			if (numeric != null) {
				kdValue = KDValue.valueOf(numeric);
			}
		}
		return kdValue;
	}

	/**
	 * 创建KDCell
	 *
	 * @param cell
	 * @param dimensions
	 * @param defaultMemberMap
	 */
	public static IKDCell of(Cell cell, List<Dimension> dimensions, Map<String, String> defaultMemberMap) {
		if (cell == null || cell.getMemberContext() == null || dimensions == null) {
			return null;
		}
		Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(dimensions.size());
		kd.bos.algo.olap.Member[] members = cell.getMemberContext();
		for (kd.bos.algo.olap.Member member : members) {
			// The map is keyed by the engine dimension name and then read by each Dimension's
			// short number, so the two must match.
			memberMap.put(member.getDimension().getName(), member.getName());
		}
		// Defaults are put after the engine members, so they override an engine member for the
		// same dimension.
		if (defaultMemberMap != null && !defaultMemberMap.isEmpty()) {
			Map.Entry<String, String> entry = null;
			Iterator<Map.Entry<String, String>> iter = defaultMemberMap.entrySet().iterator();
			while (iter.hasNext()) {
				entry = iter.next();
				memberMap.put(entry.getKey(), entry.getValue());
			}
		}
		String[] metas = new String[dimensions.size()];
		for (int i = 0, in = dimensions.size(); i < in; i++) {
			// A dimension with no entry leaves a null member number in its slot.
			metas[i] = memberMap.get(dimensions.get(i).getShortNumber());
		}
		IKDCell kdCell = new KDCell(KDCellMeta.of(metas));
		// A null or non-numeric engine value leaves the cell at NULL_VALUE.
		BigDecimal value = ConvertUtils.toDecimal(cell.getValue());
		if (value != null) {
			kdCell.setValue(KDValue.valueOf(value));
		}
		return kdCell;
	}

	public static IKDCell of(MembersKey cell, BigDecimal value, List<Dimension> keyDims, List<Dimension> dimensions,
			Map<String, String> defaultMemberMap) {
		if (cell == null || keyDims == null || dimensions == null) {
			return null;
		}
		Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(dimensions.size());
		for (int i = 0, in = keyDims.size(); i < in; i++) {
			// Key slot 0 is skipped, so keyDims[i] takes getKeys()[i + 1].
			memberMap.put(keyDims.get(i).getShortNumber(), (String) cell.getKeys()[i + 1]);
		}
		if (defaultMemberMap != null && !defaultMemberMap.isEmpty()) {
			Map.Entry<String, String> entry = null;
			Iterator<Map.Entry<String, String>> iter = defaultMemberMap.entrySet().iterator();
			while (iter.hasNext()) {
				entry = iter.next();
				memberMap.put(entry.getKey(), entry.getValue());
			}
		}
		String[] metas = new String[dimensions.size()];
		for (int i = 0, in = dimensions.size(); i < in; i++) {
			metas[i] = memberMap.get(dimensions.get(i).getShortNumber());
		}
		IKDCell kdCell = new KDCell(KDCellMeta.of(metas));
		// The detail flag is copied from the key, so isDetail later returns it without any member
		// lookups.
		kdCell.setDetail(cell.isDetail());
		if (value != null) {
			kdCell.setValue(KDValue.valueOf(value));
		}
		return kdCell;
	}

	/**
	 * 创建KDCell
	 *
	 * @param shrekData
	 *            第一位为值，其后为维度成员
	 */
	public static IKDCell of(Object[] shrekData) {
		// Slot 0 is the value and the rest are members, so {12.5, "A", "B"} gives members [A, B]
		// with value 12.5; a one-element array leaves an empty member array, which the constructor
		// rejects.
		if (shrekData == null || shrekData.length == 0) {
			return null;
		}
		String[] metas = new String[shrekData.length - 1];
		System.arraycopy(shrekData, 1, metas, 0, shrekData.length - 1);

		Object value = shrekData[0];
		// Values that are neither Number nor String, null included, produce no cell.
		if (value instanceof Number) {
			return of(metas, ConvertUtils.toDecimal(value));
		} else if (value instanceof String) {
			return of(metas, (String) value);
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		return cellKey + ":" + value;
	}

	/**
	 * Remaps a row of [value, members in srcDims order] to [value, members in distDims order];
	 * memberCache is cleared and reused as scratch space. With srcDims [E, P], metas [5, "a", "b"]
	 * and distDims [P, X], the result is [5, "b", none number of X].
	 */
	public static Object[] transMetas(@NotNull Object[] metas, @NotNull String[] distDims, @NotNull String[] srcDims,
			@NotNull Map<String, Dimension> dimensionMap, @NotNull Map<String, String> memberCache) {
		if (metas.length == 0) {
			return null;
		}
		// The row must hold exactly one value plus one member per source dimension.
		if (metas.length != srcDims.length + 1) {
			throw new KDBizException(
					ResManager.loadResFormat("", "", "", new Object[] { StringUtils.join(metas, ',') }));
		}
		memberCache.clear();
		for (int i = 0, in = srcDims.length; i < in; i++) {
			memberCache.put(srcDims[i], (String) metas[i + 1]);
		}
		Object[] distMetas = new Object[distDims.length + 1];

		if (metas[0] != null) {
			distMetas[0] = metas[0];
		}
		for (int i = 0, in = distDims.length; i < in; i++) {
			String memberNum = memberCache.get(distDims[i]);
			if (StringUtils.isEmpty(memberNum)) {
				// Missing or empty members fall back to the target dimension's none member; a
				// target dimension absent from dimensionMap throws NullPointerException.
				memberNum = dimensionMap.get(distDims[i]).getNoneNumber();
			}
			distMetas[i + 1] = memberNum;
		}
		return distMetas;
	}

}
