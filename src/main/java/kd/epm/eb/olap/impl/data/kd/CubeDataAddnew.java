/*
 * Inserts new cell rows into a fact table with one batch statement. execute checks the inputs and
 * collects fixed empty-member ids for dimensions the data does not use. It then builds the insert
 * text once and turns each cell into a parameter row in that text's column order: new id,
 * timestamp, modifier, dimension key, value columns, one member id per used dimension with a
 * column, then the fixed ids. Numeric mode writes fvalue; otherwise it writes fdata and fdatatype.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.data.CubeDataResult;

/**
 * 新增单元格数据
 */
public class CubeDataAddnew extends AbstractCubeData {

    private static final Log log = LogFactory.getLog(CubeDataAddnew.class);

    /**
     * 不在使用维度中的维度取其空成员
     */
    private Map<String, Long> noneMemberMap = null;

    public static CubeDataAddnew get(IKDCube cube, IOlapData olapData, Long datasetId, Map<String, Long> noneMemberMap,
                                     CubeDataResult result, boolean hasNumericData) {
        return new CubeDataAddnew(cube, olapData, datasetId, noneMemberMap, result, hasNumericData);
    }

    public CubeDataAddnew(IKDCube cube, IOlapData olapData, Long datasetId, Map<String, Long> noneMemberMap,
                          CubeDataResult result, boolean hasNumericData) {
        super(cube, olapData, datasetId, result, hasNumericData);
        this.noneMemberMap = noneMemberMap;
    }

    @Override
    public int[] execute(String factTable, List<IKDCell> cells) {
        // No cells gives null, while cells that are all skipped below give an empty array.
        if (cells == null || cells.isEmpty()) {
            return null;
        }
        checkCubeId();
        checkFactTable(factTable);
        checkOther(cells);

        final List<Dimension> dimensions = getOlapData().getUseDimensions();
        // 维度字段 -> 空成员id（非使用维度）
        final Map<String, Long> noneColumns = new LinkedHashMap<>();
        // Drops entries for dimensions the data already uses or that have no column. For example,
        // entries Version 5 and Metric 7, with Version in the dimension map, leave just Metric's
        // column with 7.
        if (noneMemberMap != null) {
            for (Map.Entry<String, Long> entry : noneMemberMap.entrySet()) {
                if (getOlapData().getDimensionMap() != null && getOlapData().getDimensionMap().containsKey(entry.getKey())) {
                    continue;
                }
                Dimension dimension = getCube().getModelCache().getDimension(entry.getKey());
                if (dimension != null && CubeDataQuery.getColumn(dimension) != null) {
                    noneColumns.put(CubeDataQuery.getColumn(dimension), entry.getValue());
                }
            }
        }

        // The statement is built once for every row, so each params row below must follow its
        // column order.
        final String sql = getInsertSql(factTable, dimensions, noneColumns);
        final Timestamp modifierTime = new Timestamp(System.currentTimeMillis());
        final List<Object[]> sqlParams = new LinkedList<>();
        for (IKDCell cell : cells) {
            // Empty cells produce no row and get no id.
            if (cell.getValue() == null || cell.getValue().isEmpty()) {
                continue;
            }
            if (isHasNumericData() && !checkCell(cell)) {
                continue;
            }
            // Six covers the four leading columns plus at most two value columns.
            List<Object> params = new ArrayList<>(dimensions.size() + noneColumns.size() + 6);
            Long id = ID.genLongId();
            params.add(id);
            params.add(modifierTime);
            params.add(getOlapData().getModifierId());
            params.add(cell.getDimKey(getOlapData()));
            if (isHasNumericData()) {
                params.add(cell.getValue().getDecimal());
            } else {
                checkCellValue(cell);
                params.add(cell.getValue().toString());
                params.add(getDataType(cell.getValue()));
            }
            for (int i = 0, in = dimensions.size(); i < in; i++) {
                Dimension dimension = dimensions.get(i);
                // Member numbers are read by position, so they must follow the order of
                // getUseDimensions.
                String number = cell.getMeta().getNumber()[i];
                Member member = dimension.getMember(number);
                // This is thrown inside the loop, so nothing is inserted when any cell names an
                // unknown member.
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("维度（%1）下指定编码（%2）的维度成员不存在。",
                            "CubeDataAddnew_0", "epm-eb-olap", dimension.getName(), number));
                }
                // Dimensions without a column are still checked for the member but add no
                // parameter, which matches getInsertSql.
                if (CubeDataQuery.getColumn(dimension) != null) {
                    params.add(member.getId());
                }
            }
            // getInsertSql walked this same LinkedHashMap by key, so the values line up with their
            // columns.
            params.addAll(noneColumns.values());
            sqlParams.add(params.toArray());
            // The generated id is written back to the cell before the batch runs.
            cell.setId(id);
        }

        int[] re = new int[0];
        if (sqlParams.isEmpty()) {
            return re;
        }
        try {
            // Returns the per-row counts from DB.executeBatch; any failure is logged and rethrown
            // as is.
            re = DB.executeBatch(BgBaseConstant.epm, sql, sqlParams);
        } catch (Throwable ex) {
            log.error("budget-data-log : ", ex);
            throw ex;
        }
        return re;
    }

    /**
     * For numeric data, two used dimensions with columns c1 and c2 and one empty-member column c3
     * yield: insert into T (fid, fmodifytime, fmodifierid, fdimid, fvalue, c1, c2, c3) values (?,
     * ?, ?, ?, ?, ?, ?, ?).
     */
    protected String getInsertSql(String factTable, List<Dimension> dimensions, Map<String, Long> noneColumns) {
        StringBuilder sql = new StringBuilder();
        StringBuilder values = new StringBuilder();
        sql.append("insert into ").append(factTable).append(" (fid, fmodifytime, fmodifierid, fdimid, ");
        values.append("?, ?, ?, ?, ");
        if (isHasNumericData()) {
            sql.append("fvalue");
            values.append('?');
        } else {
            sql.append("fdata, fdatatype");
            values.append("?, ?");
        }
        for (Dimension dimension : dimensions) {
            String column = CubeDataQuery.getColumn(dimension);
            if (column != null) {
                sql.append(", ").append(column);
                values.append(", ?");
            }
        }
        for (String column : noneColumns.keySet()) {
            sql.append(", ").append(column);
            values.append(", ?");
        }
        sql.append(") values (").append(values).append(')');
        return sql.toString();
    }

}
