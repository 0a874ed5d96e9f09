/*
 * A single cube cell holds member numbers via getMeta, a database id, a current and an old value,
 * and a detail flag. Checks for detail, write permission and data locks take the caches they need
 * as arguments. getKey and getDimKey turn the members into a key relative to an IOlapBase.
 * CubeDataAddnew stores getDimKey(olapData) in fdimid, and CubeDataFacade pairs it with the Entity
 * member id to find stored rows.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.Map;

import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.base.IKDBaseObject;
import kd.epm.eb.olap.api.base.IKDValue;

/**
 * 单元格
 */
public interface IKDCell extends IKDBaseObject {

	IKDCellMeta getMeta();

	void setId(Long id);

	Long getId();

	IKDValue getValue();

	void setValue(IKDValue value);

	IKDValue getOldValue();

	void setOldValue(IKDValue oldValue);

	/**
	 * 是否明细单元格（各维度成员都是叶子）
	 */
	boolean isDetail(IModelCacheHelper cacheHelper, String[] dimensions, Map<String, Long> viewIds);

	void setDetail(boolean detail);

	boolean getDetail();

	boolean hasWrite(IMemberPermCache perm, String[] dimensions);

	boolean isLock(IBgmdDataLockCache dataLockCache, int[] indexs);

	boolean compareValue(IKDCell cell);

	String getKey();

	String getKey(IOlapBase olapBase);

	Long getDimKey(IOlapBase olapBase);

	Long getDimKey(IOlapBase olapBase, LogStats stats);

	Long getDimKeyByAll(IOlapBase olapBase);

	Long getDimKeyByAll(IOlapBase olapBase, LogStats stats);
}
