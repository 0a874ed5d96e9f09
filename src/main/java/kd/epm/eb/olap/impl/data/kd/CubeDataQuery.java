/*
 * Looks up cells already stored in a fact table for a set of dimension keys and returns them keyed
 * as "orgId!dimKey". The keys are split into batches of BATCH_SIZE, and each batch becomes one
 * parameterized select that can be narrowed to the Entity members of memberIdsMap. The value is
 * read from fvalue as a decimal when hasNumericData is set and from fdata as a string otherwise.
 * getColumn is a separate static helper that maps a dimension to its fact-table column;
 * KDOtherDataQueryThread also uses it.
 */
package kd.epm.eb.olap.impl.data.kd;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.OlapConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;

/**
 * 查询已存在的单元格数据，key 为 组织id!维度key
 */
public class CubeDataQuery {

    /**
     * Caps how many fdimid placeholders go into one statement; the organization placeholders are
     * added on top of this cap.
     */
    private static final int BATCH_SIZE = 500;

    public static CubeDataQuery get() {
        return new CubeDataQuery();
    }

    /**
     * 维度在数据事实表中的字段
     */
    public static String getColumn(Dimension dimension) {
        // A user-defined dimension maps to 'f' plus its mapped field, lower-cased, so a mapped
        // field "Dim3" gives column "fdim3".
        if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
            return ('f' + dimension.getFieldMapped()).toLowerCase();
        } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
            return "ficid";
        }
        return (String) OlapConstant.getFieldMap().get(dimension.getNumber());
    }

    /**
     * @param factTable 数据事实表
     * @param memberIdsMap 参与保存的维度成员id
     * @param cellKeys 单元格的维度key（不含组织）
     * @param hasNumericData 是否数值数据
     */
    public Map<String, IKDCell> query(String factTable, Map<String, Set<Long>> memberIdsMap, Set<Long> cellKeys,
                                      boolean hasNumericData) {
        // The map is sized from cellKeys, so it already exists when the method returns early; null
        // cellKeys gives an empty map of capacity 0.
        Map<String, IKDCell> cells = new HashMap<>(cellKeys != null ? cellKeys.size() : 0);
        // A missing table, or null or empty keys, returns an empty map without touching the
        // database.
        if (factTable == null || cellKeys == null || cellKeys.isEmpty()) {
            return cells;
        }
        // Organizations come from the Entity entry of memberIdsMap. When that entry is absent or
        // empty, no organization filter is added and rows of every organization are returned for
        // the keys.
        Set<Long> orgIds = memberIdsMap != null ? memberIdsMap.get(SysDimensionEnum.Entity.getNumber()) : null;

        // With 1,200 keys, the batches hold 500, 500 and 200 keys, and each runs as its own query;
        // all results go into the same map.
        for (List<Long> keys : Lists.partition(new ArrayList<>(cellKeys), BATCH_SIZE)) {
            StringBuilder sql = new StringBuilder("select fid, forgunitid, fdimid, ");
            sql.append(hasNumericData ? "fvalue" : "fdata").append(" from ").append(factTable);
            // The parameter order must match the placeholder order: the key ids for the fdimid
            // list come first, then the organization ids.
            List<Object> params = new ArrayList<>(keys);
            appendIn(sql.append(" where "), "fdimid", keys.size());
            if (orgIds != null && !orgIds.isEmpty()) {
                appendIn(sql.append(" and "), "forgunitid", orgIds.size());
                params.addAll(orgIds);
            }
            try (DataSet ds = DB.queryDataSet("query cubeData", DBRoute.of("epm"), sql.toString(), params.toArray())) {
                for (Row row : ds) {
                    IKDCell cell = KDCell.of(row.getLong("fid"));
                    if (hasNumericData) {
                        cell.setValue(KDValue.valueOf(ConvertUtils.toDecimal(row.get("fvalue"))));
                    } else {
                        cell.setValue(KDValue.valueOf(row.getString("fdata")));
                    }
                    // Organization 10 with dimension key 77 gives key "10!77". A later row with
                    // the same pair replaces the earlier cell.
                    cells.put(row.getLong("forgunitid") + "!" + row.getLong("fdimid"), cell);
                }
            }
        }
        return cells;
    }

    /**
     * Appends "column in (?,?,...)" with count placeholders; a count of 3 gives "fdimid in
     * (?,?,?)".
     */
    private static void appendIn(StringBuilder sql, String column, int count) {
        sql.append(column).append(" in (");
        for (int i = 0; i < count; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
    }
}
