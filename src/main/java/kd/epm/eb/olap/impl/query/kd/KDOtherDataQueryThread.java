/*
 * Reads text, date and enum measure data for a dataset directly from its other-data table instead
 * of going through OLAP. It builds one select with a column per dataset dimension and an IN filter
 * per dimension, filled from the request's referenced members. The Metric filter is further
 * limited to the members returned by MemberServiceHelper.getOtherMember. Each row becomes a cell
 * whose member numbers follow the dimension order. If any dimension has no resolvable member, the
 * query returns an empty result before any SQL runs.
 */
package kd.epm.eb.olap.impl.query.kd;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.data.kd.CubeDataQuery;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.query.param.QueryParameter;
import kd.epm.eb.olap.impl.query.queryData.AbstractQueryBase;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 文本、日期、枚举类型度量的数据查询（数据存于 t_eb_od 数据集表）
 */
public class KDOtherDataQueryThread extends AbstractQueryBase {

    public KDOtherDataQueryThread(QueryParameter parameter,
                                  IKDCube cube,
                                  IKDOlapRequest request) {
        super(parameter, cube, request);
    }

    @Override
    @NotNull
    protected CubeDataResult doQuery() {
        CubeDataResult result = new CubeDataResult();
        Long datasetId = getRequest().getOlapQuery().getDatasetId();
        String table = OlapTableUtils.getOtherTableName(datasetId);
        // A missing table name, or a table that does not exist, gives an empty result and a note
        // in the stats.
        if (table == null || !SqlBatchUtils.hasTable(table)) {
            getParameter().getStats().addInfo("other data table is null.");
            return result;
        }
        List<Dimension> dimensions = getCube().getModelCache().getDimensionList(datasetId);
        Map<String, Set<String>> refMembers = getRequest().getRefMember();
        Set<String> filterMetric = MemberServiceHelper.getOtherMember(getCube().getModelCache().getModelobj().getId(),
                getCube().getModelCache());

        StringBuilder select = new StringBuilder("select fdata");
        StringBuilder where = new StringBuilder(" where 1 = 1");
        List<Object> params = new ArrayList<>();
        // Reused for each dimension; the LinkedHashSet drops duplicate numbers and keeps the
        // request order.
        Set<String> numbers = new LinkedHashSet<>();
        for (Dimension dimension : dimensions) {
            String column = CubeDataQuery.getColumn(dimension);
            select.append(", ").append(column);

            numbers.clear();
            Set<String> members = refMembers.get(dimension.getNumber());
            if (members != null) {
                numbers.addAll(members);
            }
            if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                // Only metrics in the set returned by getOtherMember remain in the Metric filter.
                numbers.retainAll(filterMetric);
            }
            where.append(" and ").append(column).append(" in (");
            int count = 0;
            for (String number : numbers) {
                // Numbers that the dimension does not know are skipped silently; with {"A","B"}
                // where only A resolves, one placeholder is written.
                Member member = dimension.getMember(number);
                if (member != null) {
                    where.append(count++ == 0 ? "?" : ",?");
                    params.add(member.getId());
                }
            }
            // When none of the numbers resolve, the method returns an empty result before any SQL
            // runs and records the dimension in the stats.
            if (count == 0) {
                getParameter().getStats().addInfo(dimension.getNumber() + " member is null.");
                return result;
            }
            where.append(')');
        }

        String sql = select.append(" from ").append(table).append(where).toString();
        try (DataSet ds = DB.queryDataSet("query otherData", DBRoute.of("epm"), sql, params.toArray())) {
            for (Row row : ds) {
                // Index i of metas matches index i of dimensions, which is the same order as the
                // select columns.
                String[] metas = new String[dimensions.size()];
                boolean valid = true;
                for (int i = 0, in = dimensions.size(); i < in && valid; i++) {
                    Dimension dimension = dimensions.get(i);
                    Long id = row.getLong(CubeDataQuery.getColumn(dimension));
                    Member member = id != null ? dimension.getMember(id) : null;
                    // A row is dropped as soon as one dimension id fails to resolve to a member;
                    // the loop stops at the first failure.
                    valid = member != null;
                    metas[i] = valid ? member.getNumber() : null;
                }
                IKDCell cell = valid ? KDCell.of(metas, (String) row.get("fdata")) : null;
                if (cell != null) {
                    result.getCells().add(cell);
                }
            }
        }
        return result;
    }
}
