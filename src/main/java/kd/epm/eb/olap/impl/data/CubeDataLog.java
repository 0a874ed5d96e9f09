/*
 * Backs up the previous decimal values of cells being emptied. It writes one row per cell (id,
 * time, modifier, org id, account id, value, data key) into a per-cube log table. Callers pass
 * either IKDCell objects with their olap data, or pre-built four-slot rows made by of. Each entry
 * point resolves the log table first, then prunes old rows and batch-inserts the new ones with ids
 * generated in bulk.
 */
package kd.epm.eb.olap.impl.data;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.olapdao.DeleteOlapDataLog;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;

/**
 * 清理数据时对历史数据进行备份
 */
public class CubeDataLog {
	
	// 默认取2个月以内
	private static final int LOG_DAY_RANGE = -60;
	
	/**
	 * Name returned by checkLogTable for the cube; logInfo does nothing while it is null.
	 */
	private String logTable;
	
	private IOlapData olapData = null;

	protected IOlapData getOlapData() {
		return olapData;
	}

	public static CubeDataLog get() {
		return new CubeDataLog();
	}

	/**
	 * A null or zero cube id, or no cells, skips logging without touching any table; olapData is
	 * stored for logInfo to read.
	 */
	public void log(Long cubeId, IOlapData olapData, final List<IKDCell> cells) {
		if (cubeId == null || cubeId == 0L) {
			return;
		}
		if (olapData == null || cells == null || cells.isEmpty()) {
			return;
		}
		this.olapData = olapData;
		this.logTable = DeleteOlapDataLog.getInstance().checkLogTable(cubeId);
		logInfo(cells);
	}
	
	public void log(Long cubeId, final List<Object[]> cells) {
		if (cubeId == null || cubeId == 0L) {
			return;
		}
		if (cells == null || cells.isEmpty()) {
			return;
		}
		this.logTable = DeleteOlapDataLog.getInstance().checkLogTable(cubeId);
		logObject(cells);
	}

	/**
	 * 历史数据备份
	 * 
	 * @param cells 空值单元格聚合结果
	 */
	private void logInfo(final List<IKDCell> cells) {
		if (this.logTable == null || cells == null || cells.isEmpty()) {
			return;
		}
		
		List<Object[]> sqlParams = Lists.newArrayListWithCapacity(cells.size());
        Object[] params = null;
		Long modifierId = this.getOlapData().getModifierId();

		// Pruning runs on every call that gets this far, even when no cell ends up logged.
		DeleteOlapDataLog.getInstance().deleteHistory(this.logTable);
		
		Timestamp time = new Timestamp(System.currentTimeMillis());
		
		int orgIndex = this.getOlapData().getOrgDimIndex();
		int accountIndex = this.getOlapData().getAccountDimIndex();
		
		Dimension orgDim = this.getOlapData().getOrgDim();
		Dimension accountDim = this.getOlapData().getAccountDim();
		
		// Per-call caches from member number to id, so each distinct org or account number is
		// looked up in its dimension once.
		Map<String, Long> orgMemberMap = Maps.newHashMapWithExpectedSize(cells.size());
		Map<String, Long> accountMemberMap = Maps.newHashMapWithExpectedSize(cells.size());

		for (IKDCell cell : cells) {
			// Only emptied cells are logged: the new value is null or empty and the old value is a
			// decimal.
			if ((cell.getValue() == null || cell.getValue().isEmpty()) && cell.getOldValue() != null && cell.getOldValue().isDecimal()) {
				String orgMember = cell.getMeta().getNumber()[orgIndex];
				String accountMember = cell.getMeta().getNumber()[accountIndex];
				
				BigDecimal value = cell.getOldValue().getDecimal();
				// Caps precision at eight decimals with half-up rounding, e.g. 1.2345678951
				// becomes 1.23456790; values with fewer decimals keep their scale.
				if (value.scale() > 8) {
					value = value.setScale(8, BigDecimal.ROUND_HALF_UP);
				}
				
				params = new Object[] { 
						null,																// id
						time,																// 时间戳
						modifierId,															// 修改人
						getOrgMemberId(orgMember, orgDim, orgMemberMap),					// 组织id
						getAccountMemberId(accountMember, accountDim, accountMemberMap),	// 科目id
						value,																// 值
						cell.getKey(this.getOlapData())										// 数据key
				};
				sqlParams.add(params);
			}
		}
		if (!sqlParams.isEmpty()) {
			// Ids are generated in one batch and written into slot 0 of each row, replacing the
			// null placeholder, before the insert.
			long[] ids = DBServiceHelper.genLongIds(this.logTable, sqlParams.size());
			for (int i = 0, in = sqlParams.size(); i < in; i++) {
				sqlParams.get(i)[0] = ids[i];
			}
			String sql = "insert into " + this.logTable + "(fid, fmodifytime, fmodifierid, forgunitid, faccountid, fvalue, fdata) values (?,?,?,?,?,?,?)";
			DB.executeBatch(BgBaseConstant.epm, sql, sqlParams);
		}
	}
	
	private void logObject(final List<Object[]> cells) {
		if (cells == null || cells.isEmpty()) {
			return;
		}
		
		List<Object[]> sqlParams = Lists.newArrayListWithCapacity(cells.size());
        Object[] params = null;

		Timestamp time = new Timestamp(System.currentTimeMillis());
		// Unlike logInfo, the modifier here is the current user rather than the olap data's
		// modifier.
		Long modifierId = UserUtils.getUserId();
		
		// 删除历史数据
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(time);
		// Moves the cutoff back 60 days, so rows last modified more than 60 days ago are deleted.
		calendar.add(Calendar.DAY_OF_YEAR, LOG_DAY_RANGE);
		DB.execute(BgBaseConstant.epm, "delete from " + this.logTable + " where fmodifytime < ?", new Object[] {calendar.getTime()});
		
		for (Object[] cell : cells) {
			// Rows whose value slot is not a BigDecimal are skipped; rows built by of always pass
			// this test.
			if ((cell[INDEX_VALUE] instanceof BigDecimal)) {	// 对于空值单元格 value 保存的为 BigDecimal 类型
				params = new Object[] { 
						null,						// id
						time,						// 时间戳
						modifierId,					// 修改人
						cell[INDEX_ORG_ID],					// 组织id
						cell[INDEX_ACCOUNT_ID],					// 科目id
						cell[INDEX_VALUE],					// 值
						cell[INDEX_KEY]						// 数据key
				};
				sqlParams.add(params);
			}
		}
		if (!sqlParams.isEmpty()) {
			long[] ids = DBServiceHelper.genLongIds(this.logTable, sqlParams.size());
			for (int i = 0, in = sqlParams.size(); i < in; i++) {
				sqlParams.get(i)[0] = ids[i];
			}
			String sql = "insert into " + this.logTable + "(fid, fmodifytime, fmodifierid, forgunitid, faccountid, fvalue, fdata) values (?,?,?,?,?,?,?)";
			DB.executeBatch(BgBaseConstant.epm, sql, sqlParams);
		}
	}
	
	/**
	 * Slot layout of the rows built by of and read by logObject.
	 */
	private static final int INDEX_VALUE = 0;
	private static final int INDEX_ORG_ID = 1;
	private static final int INDEX_ACCOUNT_ID = 2;
	private static final int INDEX_KEY = 3;
	
	protected Long getOrgMemberId(String orgMember, Dimension dimension, Map<String, Long> orgMemberMap) {
		return orgMemberMap.computeIfAbsent(orgMember, f -> dimension.getMember(orgMember).getId());
	};
	
	protected Long getAccountMemberId(String accountMember, Dimension dimension, Map<String, Long> accountMemberMap) {
		return accountMemberMap.computeIfAbsent(accountMember, f -> dimension.getMember(accountMember).getId());
	};
	
	/**
	 * Builds a row for logObject, or returns null if any argument is null; null rows must be left
	 * out of the list passed to log.
	 */
	public static Object[] of(Long orgId, Long accountId, String key, BigDecimal value) {
		if (orgId == null || accountId == null || key == null || value == null) {
			return null;
		}
		Object[] obj = new Object[4];
		obj[INDEX_VALUE] = value;
		obj[INDEX_ORG_ID] = orgId;
		obj[INDEX_ACCOUNT_ID] = accountId;
		obj[INDEX_KEY] = key;
		return obj;
	}

}
