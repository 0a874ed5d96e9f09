/*
 * Derives the physical names of OLAP storage objects by joining fixed prefixes with cube, view or
 * dataset ids and dimension short numbers, and builds CREATE INDEX statements over them. It covers
 * dimension, closure, fact and "other" tables, plus their primary-key, unique and index names.
 * Fact tables are found in three steps: getFactKey joins a dataset id and a version id, the
 * caller's fact-key map turns that into a table key, and getFactTableName appends a three-digit
 * partition number taken from the account member. The filter methods ask the Shrek OLAP reader
 * which members of one dimension hold data in a dataset under given versions, optionally narrowed
 * by other dimensions, and then intersect them with the caller's member set.
 */
package kd.epm.eb.olap.impl.utils;

import com.google.common.collect.Sets;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.OlapConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;

public class OlapTableUtils {

    private static final Log log = LogFactory.getLog(OlapTableUtils.class);

    private static final int MAX_RANDOM_VALUE =  999999999;
    private static final String FACTDATA_FORMAT =  "000000000";
    /** 数据事实表分表序号格式 */
    public static final String PARTITION_FORMAT =  "000";

    /**
     * A null or zero cube id is rejected with a localized KDBizException; any other id yields a
     * new empty HashMap.
     */
    public static Map<String, String> queryFactTableKey(Long cubeId) {
        if (cubeId == null || cubeId.longValue() == 0L) {
            throw new KDBizException(ResManager.loadKDString("体系id不能为空","OlapTableUtils_1","epm-eb-olap"));
        }

        return new HashMap<>();
    }

    /**
     * Checks run cube first, so a call with both ids missing reports the cube id; valid ids yield
     * a new empty HashMap.
     */
    public static Map<String, Object[]> queryFactTableKey(Long cubeId, Long datasetId) {
        if (cubeId == null || cubeId.longValue() == 0L) {
            throw new KDBizException(ResManager.loadKDString("体系id不能为空","OlapTableUtils_1","epm-eb-olap"));
        }
        if (datasetId == null || datasetId.longValue() == 0L) {
            throw new KDBizException(ResManager.loadKDString("数据集id不能为空","OlapTableUtils_2","epm-eb-olap"));
        }

        return new HashMap<>();
    }


    /**
     * Same checks as the dataset overload, with the version id in place of the dataset id.
     */
    public static Map<String, Object[]> queryFactTableKeyByVersion(Long cubeId, Long versionId) {
        if (cubeId == null || cubeId.longValue() == 0L) {
            throw new KDBizException(ResManager.loadKDString("体系id不能为空","OlapTableUtils_1","epm-eb-olap"));
        }
        if (versionId == null || versionId.longValue() == 0L) {
            throw new KDBizException(ResManager.loadKDString("版本id不能为空","OlapTableUtils_3","epm-eb-olap"));
        }

        return new HashMap<>();
    }

    public static String getOrCreateFactTableKey(Long cubeId, Long dataSetId, Long versionId){
        return null;
    }

    /**
     * Builds the lookup key for a fact table key, e.g. dataset 5 and version 9 give "5_9"; a null
     * id throws NullPointerException instead of producing text such as "null_9".
     */
    public static String getFactKey(Long dataSetId, Long versionId){
        if (dataSetId == null){
            throw new NullPointerException("getFactKey error. dataSetId is null.");
        }
        if (versionId == null){
            throw new NullPointerException("getFactKey error. versionId is null.");
        }
        return dataSetId + "_" + versionId;
    }

    /**
     * 拆分事实键，返回(下划线前部分, 下划线后部分)
    */
    public static Pair<String, String> mbgFactKey(String factKey) {

        // Null or empty keys give null rather than a pair.
        if (StringUtils.isEmpty(factKey)){
            return null;
        }
        // A key without an underscore is returned whole as the second part, e.g. "42" gives (null,
        // "42").
        if (!factKey.contains("_")){
            return new Pair<>(null, factKey);
        }
        // A key made by getFactKey splits back into its ids, e.g. "5_9" gives ("5", "9").
        String[] split = factKey.split("_");
        return new Pair<>(split[0], split[1]);
    }

    // 维度数据表名称
    public static String getDimTableName(Long busModelId) {
        // Model id 8 gives "t_eb_dim8"; the pk, ux and ix names below follow the same scheme with
        // their own prefixes.
        return "t_eb_dim" + busModelId;
    }

    public static String getDimPkName(Long cubeId) {
        return "pk_eb_dim" + cubeId;
    }

    public static String getDimUXName(Long cubeId) {
        return "ux_eb_dim" + cubeId;
    }

    public static String getDimIXName(Long cubeId) {
        return "ix_eb_dim" + cubeId;
    }

    /**
     * Produces "create index <name> on <table> (f1,f2,...)" from at most the first 16 fields, e.g.
     * fields [a, b] on table t give "create index ix on t (a,b)"; a null or empty list leaves the
     * parentheses empty.
     */
    public static String getDimIndex(String dimTable, String indexName, List<String> fields){
        StringBuilder sql = new StringBuilder();
        sql.append("create index ").append(indexName).append(" on ").append(dimTable).append(" (");
        if(fields == null || fields.isEmpty()){
            //ignore.
        }else {
            int count = fields.size() <= 16 ? fields.size() : 16;
            for (int i = 0; i < count; i++) {
                sql.append(fields.get(i)).append(',');
            }
            // Removes the comma appended after the last field.
            sql.setLength(sql.length() - 1);
        }
        sql.append(')');

        return sql.toString();
    }

    /**
     * A non-zero view id takes the place of the cube id; a null or zero view falls back to the
     * cube. For example, cube 100 with short number "A1" and no view gives "t_eb_d100A1", while
     * view 7 gives "t_eb_d7A1". The short number is read from the map's "shortnumber" entry.
     */
    public static String getDimFactTable(Long cubeId, Map<String, Object> dimension, Long viewId) {
        String shortNumber = (String)dimension.get("shortnumber");
        if(viewId != null && viewId.longValue() != 0L){
            return "t_eb_d"+ viewId + shortNumber;
        }else {
            return "t_eb_d" + cubeId + shortNumber;
        }
    }

    /**
     * Same naming as the map overload, with the short number read from the Dimension.
     */
    public static String getDimFactTable(Long cubeId, Dimension dimension, Long viewId) {
        String shortNumber = dimension.getShortNumber();
        if(viewId != null && viewId.longValue() != 0L){
            return "t_eb_d"+ viewId + shortNumber;
        }else {
            return "t_eb_d" + cubeId + shortNumber;
        }
    }

    /**
     * Primary-key name paired with getDimFactTable, using the same view-or-cube choice with the
     * prefix "pk_eb_d".
     */
    public static String getDimFactPK(Long cubeId, Map<String, Object> dimension, Long viewId) {
        String shortNumber = (String)dimension.get("shortnumber");
        if(viewId != null && viewId.longValue() != 0L){
            return "pk_eb_d"+ viewId + shortNumber;
        }else {
            return "pk_eb_d" + cubeId + shortNumber;
        }
    }

    public static String getDimFactPK(Long cubeId, Dimension dimension, Long viewId) {
        String shortNumber = dimension.getShortNumber();
        if(viewId != null && viewId.longValue() != 0L){
            return "pk_eb_d"+ viewId + shortNumber;
        }else {
            return "pk_eb_d" + cubeId + shortNumber;
        }
    }

    /**
     * Index name paired with getDimFactTable, using the same view-or-cube choice with the prefix
     * "ix_eb_d".
     */
    public static String getDimFactIX(Long cubeId, Map<String, Object> dimension, Long viewId) {
        String shortNumber = (String)dimension.get("shortnumber");
        if(viewId != null && viewId.longValue() != 0L){
            return "ix_eb_d" + viewId + shortNumber;
        }else {
            return "ix_eb_d" + cubeId + shortNumber;
        }
    }

    public static String getDimFactIX(Long cubeId, Dimension dimension, Long viewId) {
        String shortNumber = dimension.getShortNumber();
        if(viewId != null && viewId.longValue() != 0L){
            return "ix_eb_d" + viewId + shortNumber;
        }else {
            return "ix_eb_d" + cubeId + shortNumber;
        }
    }

    /**
     * Closure table name, using the same view-or-cube choice with the prefix "t_eb_c", e.g. cube
     * 100 and short number "A1" give "t_eb_c100A1".
     */
    public static String getDimClosureTable(Long cubeId, Map<String, Object> dimension, Long viewId) {
        String shortNumber = (String)dimension.get("shortnumber");
        if(viewId != null && viewId.longValue() != 0L){
            return "t_eb_c" + viewId + shortNumber;
        }else {
            return "t_eb_c" + cubeId + shortNumber;
        }
    }

    /**
     * Unique-key name paired with the closure table, using the prefix "ux_eb_c".
     */
    public static String getDimClosureUX(Long cubeId, Map<String, Object> dimension, Long viewId) {
        String shortNumber = (String)dimension.get("shortnumber");
        if(viewId != null && viewId.longValue() != 0L){
            return "ux_eb_c" + viewId + shortNumber;
        }else {
            return "ux_eb_c" + cubeId + shortNumber;
        }
    }

    public static String getDimClosureUX(Long cubeId, Dimension dimension, Long viewId) {
        String shortNumber = dimension.getShortNumber();
        if(viewId != null && viewId.longValue() != 0L){
            return "ux_eb_c" + viewId + shortNumber;
        }else {
            return "ux_eb_c" + cubeId + shortNumber;
        }
    }

    public static String getDimClosureTable(Long cubeId, Dimension dimension, Long viewId) {
        if(viewId != null && viewId.longValue() != 0L){
            return "t_eb_c" + viewId + dimension.getShortNumber();
        }else {
            return "t_eb_c" + cubeId + dimension.getShortNumber();
        }
    }

    /**
     * The String cube id is concatenated exactly as given, so it must already be in the form the
     * other overloads produce from a Long.
     */
    public static String getDimClosureTable(String cubeId, Dimension dimension, Long viewId) {
        if(viewId != null && viewId.longValue() != 0L){
            return "t_eb_c" + viewId + dimension.getShortNumber();
        }else {
            return "t_eb_c" + cubeId + dimension.getShortNumber();
        }
    }

    // 事实数据表
    public static String getFactTableName(String tableKey, String indexStr){
        // Appends the partition suffix to the table key, e.g. key K with "007" gives "K007"; only
        // the key is checked for null.
        if(tableKey == null){
            throw new KDBizException(ResManager.loadKDString("数据事实表名不能为空","OlapTableUtils_4","epm-eb-olap"));
        }
        return tableKey + indexStr;
    }

    /**
     * Replaces the first "t_eb_d" with "pk_eb_d", e.g. "t_eb_d55007" becomes "pk_eb_d55007"; a
     * name without that text comes back unchanged.
     */
    public static String getFactPkName(String factTableName){
        if(factTableName == null){
            throw new KDBizException(ResManager.loadKDString("数据事实表名不能为空","OlapTableUtils_4","epm-eb-olap"));
        }
        return factTableName.replaceFirst("t_eb_d", "pk_eb_d");
    }

    /**
     * Same substitution as getFactPkName, with the prefix "ux_eb_d".
     */
    public static String getFactUniqueName(String factTableName){
        if(factTableName == null){
            throw new KDBizException(ResManager.loadKDString("数据事实表名不能为空","OlapTableUtils_4","epm-eb-olap"));
        }
        return factTableName.replaceFirst("t_eb_d", "ux_eb_d");
    }

    /**
     * Same substitution as getFactPkName, with the prefix "ix_eb_d"; getFactIndex uses this for
     * its index name.
     */
    public static String getFactIndexName(String factTableName){
        if(factTableName == null){
            throw new KDBizException(ResManager.loadKDString("数据事实表名不能为空","OlapTableUtils_4","epm-eb-olap"));
        }
        return factTableName.replaceFirst("t_eb_d", "ix_eb_d");
    }

    /**
     * Returns null when the table name or the dimension list is null. The fixed leading columns
     * use fyearid and fperiodid when isEb is true and fbgperiodid otherwise, and the statement
     * always ends with fvalue.
     */
    public static String getFactIndex(String factTableName, List<Map<String, Object>> dimensions, boolean isEb){
        if(factTableName == null || dimensions == null){
            return null;
        }
        String indexName = getFactIndexName(factTableName);
        StringBuilder index = new StringBuilder();
        index.append("create index ").append(indexName).append(" on ").append(factTableName)
                .append(" (forgunitid, faccountid, ").append(isEb ? "fyearid, fperiodid" : "fbgperiodid").append(", fcurrencyid, fversionid, fatid, fctid, fdtid, fmetricid");
        // The counter starts at 12 and the loop stops once it reaches 16, so at most four extra
        // columns are added; six qualifying dimensions contribute only the first four in list
        // order.
        int size = 12;
        int maxSize = 16;
        String column;
        for(Map<String, Object> dimension : dimensions){
            if(size >= maxSize){
                break;
            }
            // A user-defined dimension adds its mapped field, lowercased and prefixed with "f",
            // and the internal-company dimension adds ficid. Any other dimension is skipped and
            // does not count toward the cap.
            if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
                column = (String)dimension.get("fieldmapped");
                index.append(", ").append('f').append(column.toLowerCase());
                size ++;
            }else if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension.get("number"))){
                index.append(", ").append("ficid");
                size ++;
            }
        }
        //measure
        index.append(", fvalue)");
        return index.toString();
    }

    /**
     * 两层科目-以上科目
     */
    public static String getOtherFactIndex(String factTableName, List<Dimension> dimensions){
        // Built like getFactIndex but for a table named by getOtherTableName. The index name swaps
        // "t_eb_od" for "ix_eb_od", the period column is always fbgperiodid, and no fvalue column
        // is appended.
        if(factTableName == null || dimensions == null){
            return null;
        }
        String indexName = factTableName.replaceFirst("t_eb_od", "ix_eb_od");
        StringBuilder index = new StringBuilder();
        index.append("create index ").append(indexName).append(" on ").append(factTableName)
                .append(" (forgunitid, faccountid, fbgperiodid, fcurrencyid, fversionid, fatid, fctid, fdtid, fmetricid");
        // Same cap as getFactIndex: at most four dimension columns follow the fixed ones.
        int size = 12;
        int maxSize = 16;
        String column;
        for(Dimension dimension : dimensions){
            if(size >= maxSize){
                break;
            }
            if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
                column = dimension.getFieldMapped();
                index.append(", ").append('f').append(column.toLowerCase());
                size ++;
            }else if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())){
                index.append(", ").append("ficid");
                size ++;
            }
        }
        index.append(')');
        return index.toString();
    }

    /**
     * Resolves the physical fact tables for an account and version pair, caching the result in
     * factCacheMap under "accountNumber_versionNumber". Missing inputs or a zero cube id give
     * null.
     */
    public static Set<String> getFactDataTable(Long cubeId, Member account, Member version, Map<String, String> factKeyMap,
                                               Map<String, Set<String>> factCacheMap, Map<String, Set<Long>> factAccIdMap){

        if (cubeId == null || cubeId == 0 || account == null || version == null ||
                factKeyMap == null || factCacheMap == null){
            return null;
        }

        String key = account.getNumber() + "_" + version.getNumber();
        Set<String> factTables = factCacheMap.get(key);
        if (factTables == null){
            String tableKey = null;
            String factKey = null;
            String factTable = null;
            DecimalFormat PDF = new DecimalFormat(PARTITION_FORMAT);
            boolean factIndex = true;
            Set<Long> accountIds = null;
            List<Member> accounts = new LinkedList<>();
            // A non-leaf member is replaced by its leaves, so a parent account or version covers
            // every table its leaves are stored in.
            if (account.isLeaf()){
                accounts.add(account);
            }else {
                accounts.addAll(account.getLeaf());
            }

            List<Member> versions = new LinkedList<>();
            if (version.isLeaf()){
                versions.add(version);
            }else {
                versions.addAll(version.getLeaf());
            }

            factTables = Sets.newHashSetWithExpectedSize(versions.size());
            for (Member _version : versions){
                for (Member _account : accounts){
                    // Each leaf pair must have a table key: the account's dataset id and the
                    // version id form the fact key, and a missing entry fails the whole call with
                    // a KDBizException naming both leaf numbers.
                    factKey = OlapTableUtils.getFactKey(_account.getDatasetId(), _version.getId());
                    tableKey = factKeyMap.get(factKey);
                    if (tableKey == null){
                        throw new KDBizException(ResManager.loadResFormat("科目(%1)和版本(%2)对应的数据事实表不存在。", "OlapTableUtils_5", "epm-eb-olap", _account.getNumber(), _version.getNumber()));
                    }
                    int partNo = getAccountPartNo(_account);
                    // For example, an account in dataset 5 with part index 2 and a version with id
                    // 9 give key "5_9"; if that maps to table key K, the table is "K002".
                    factTable = OlapTableUtils.getFactTableName(tableKey, PDF.format(partNo));

                    factTables.add(factTable);
                    // 只记录第一个版本下各事实表对应的科目
                    if (factIndex && factAccIdMap != null){
                        accountIds = factAccIdMap.computeIfAbsent(factTable, k -> new LinkedHashSet<>());
                        accountIds.add(_account.getId());
                    }
                }
                factIndex = false;
            }
            // The set is cached even when empty. A cache hit skips the loops entirely, so
            // factAccIdMap is not filled on repeat calls with the same key.
            factCacheMap.put(key, factTables);
        }
        // An empty result is reported as null, whether it was just built or taken from the cache.
        return factTables.isEmpty() ? null : factTables;
    }

    /**
     * 拆分表的分区ID
    */
    public static int getAccountPartNo(Member account){
        // The partition number is the member's part index, which getFactDataTable formats with
        // PARTITION_FORMAT.
        return account.getPartIndex();
    }

    /**
     * 两层科目以上科目存储表
    */
    public static String getOtherTableName(Long datasetId) {
        // A null or zero dataset id gives null; otherwise id 77 gives "t_eb_od77", and the pk and
        // ux names below follow the same rule.
        if(null!=datasetId&&datasetId!=0){
            return "t_eb_od" + datasetId;
        }
        return null;
    }
    public static String getOtherPKName(Long datasetId) {
        if(null!=datasetId&&datasetId!=0){
            return "pk_eb_od" + datasetId;
        }
        return null;
    }
    public static String getOtherUXName(Long datasetId) {
        if(null!=datasetId&&datasetId!=0){
            return "ux_eb_od" + datasetId;
        }
        return null;
    }

    // 新增-过滤条件-仅过滤,不保存
    public static Set<Long> filterMemberId(Long cubeId, Long datasetId, Dimension dimension, Set<Long> memberIds, Set<Long> versionIds){
        // Overload with no ignored dimension and isOnlyNumber set to false.
        return filterMemberId(cubeId, datasetId, dimension, memberIds, versionIds, null, null, false);
    }

    public static Set<Long> filterMemberId(Long cubeId, Long datasetId, Dimension dimension,
                                           Set<Long> memberIds, Set<Long> versionIds,
                                           Dimension ignoreDimension, Set<Long> ignoreDim){
        return filterMemberId(cubeId, datasetId, dimension, memberIds, versionIds, ignoreDimension, ignoreDim, false);
    }

    public static Set<Long> filterMemberId(Long cubeId, Long datasetId, Dimension dimension,
                                     Set<Long> memberIds, Set<Long> versionIds,
                                     Dimension ignoreDimension, Set<Long> ignoreDim, boolean isOnlyNumber){
        // Null ids, a null dimension, or a null or empty member set give null, as does a null
        // query result.
        if (cubeId == null || datasetId == null || dimension == null || memberIds == null || memberIds.isEmpty()) {
            return null;
        }
        Set<Long> filter = getFilterMemberId(cubeId, datasetId, dimension, versionIds, ignoreDimension, ignoreDim, null, isOnlyNumber);
        if (filter == null){
            return null;
        }
        // retainAll narrows the queried set in place to the caller's members, e.g. members with
        // data {1,2,3} and requested {2,4} give {2}.
        filter.retainAll(memberIds);
        return filter;
    }

    /**
     * filterMap entries restrict other dimensions to the given member ids in the query; the other
     * arguments are passed through unchanged.
     */
    public static Set<Long> getFilterMemberId(Long cubeId, Long datasetId, Dimension dimension, Set<Long> versionIds,
                                     Dimension ignoreDimension, Set<Long> ignoreDim, Map<Dimension, Set<Long>> filterMap, boolean isOnlyNumber){

        return getFilterMemberIdByShrek(cubeId, datasetId, dimension, versionIds, ignoreDimension, ignoreDim, filterMap, isOnlyNumber);
    }

    /**
     * 查询指定版本下数据集中有数据的维度成员ID
     */
    private static Set<Long> getFilterMemberIdByShrek(Long cubeId, Long datasetId, Dimension dimension, Set<Long> versionIds,
                                                      Dimension ignoreDimension, Set<Long> ignoreDim, Map<Dimension, Set<Long>> filterMap, boolean isOnlyNumber) {

        // A null cube, dataset or dimension gives null.
        if (cubeId == null || datasetId == null || dimension == null) {
            return null;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(cubeId);
        Dimension versionDim =  modelCacheHelper.getDimension(SysDimensionEnum.Version.getNumber());
        // The version ids are resolved to members so the query can filter on version numbers.
        List<Member> members = versionDim.getMember(0L, versionIds);

        Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));

        SelectCommandInfo command = new SelectCommandInfo();
        // The query requests only the target dimension with the FMONEY measure, so each row it
        // returns refers to one member of that dimension.
        command.addDims(dimension.getNumber());
        command.addMeasures("FMONEY");
        command.addFilter(SysDimensionEnum.Version.getNumber(),
                members.stream().map(Member::getNumber).toArray(String[]::new));
        // The ignored members are expressed as an inclusion list: every member of ignoreDimension
        // whose id is not in ignoreDim.
        if (ignoreDimension != null && ignoreDim != null && !ignoreDim.isEmpty()) {//忽略内部单位
            command.addFilter(ignoreDimension.getNumber(), ignoreDimension.getAllMembers().stream()
                    .filter(member -> !ignoreDim.contains(member.getId())).map(Member::getNumber).toArray(String[]::new));
        }
        if (filterMap != null) {
            // Each filterMap dimension with a non-empty id set adds an inclusion filter on those
            // members' numbers; a null or empty set adds no filter.
            filterMap.forEach((filterDim, ids) -> {
                if (ids != null && !ids.isEmpty()) {
                    command.addFilter(filterDim.getNumber(), filterDim.getMember(0L, ids).stream().map(Member::getNumber).toArray(String[]::new));
                }
            });
        }

        Set<String> filter = Sets.newLinkedHashSet();

        // try-with-resources closes the reader even if reading throws.
        try (
                ShrekOlapReader reader = ShrekOlapServiceHelper.queryReaderByExcludeDynamicCalc(modelCacheHelper.getModelobj(), dataset, command, null)
        ) {
            Object[] values = null;
            while (reader.hasNext()) {
                values = reader.next();
                // Rows with a null in either of the first two positions are skipped. The second
                // value is kept as a member number, with duplicates dropped in first-seen order.
                if (values.length >= 1 && values[0] != null && values[1] != null) {
                    filter.add((String) values[1]);
                }
            }
        }
        // No matches return an immutable empty set, so the retainAll in filterMemberId has nothing
        // to change.
        if (filter.isEmpty()){
            return Collections.emptySet();
        }
        // The collected numbers are mapped back to member ids of the queried dimension.
        return dimension.getMember(filter).stream().map(Member::getId).collect(Collectors.toSet());
    }

    /**
     * 获取忽略内部单位的sql片段
     */
    private static String getIgnoreWhere(Dimension ignoreDimension, Set<Long> ignoreDim) {
        // Builds " <field> not in (ids)" for the excluded ids. A user-defined dimension uses "f"
        // plus its mapped field, and other dimensions use the field from OlapConstant's map. For
        // example, mapped field X with ids {3,4} gives " fX not in (3,4)"; null or empty ids give
        // "".
        String where = "";
        if(ignoreDim!=null&&ignoreDim.size()>0){//忽略内部单位
        	String ignoreField = null;
            if(BgDimensionServiceHelper.hasUserDefinedDimension(ignoreDimension)) {
            	ignoreField = 	'f' + ignoreDimension.getFieldMapped();
            }else{
                ignoreField = (String) OlapConstant.getFieldMap().get(ignoreDimension.getNumber());
            }
            String param =  org.apache.commons.lang.StringUtils.join(ignoreDim, ',');
            where = StringUtils.join(new String[] {" ", ignoreField," not in (",  param , ")"});
        }
        return where;
    }

    /**
     * Builds one " <field> in (ids)" clause per dimension that has a non-empty id set and joins
     * the clauses with " and ", e.g. " fa in (1,2) and  fb in (3)". A null or empty map, or one
     * holding only empty sets, gives "".
     */
    private static String getFilterWhere(Map<Dimension, Set<Long>> filterMap){
        String where = "";
        List<String> dimFilters = new ArrayList<>(16);
        if(filterMap != null && filterMap.size() > 0) {
            String dimWhere = "";
            for (Map.Entry<Dimension, Set<Long>> dimEntry : filterMap.entrySet()) {
                String ignoreField = null;
                Dimension curDim = dimEntry.getKey();
                if (dimEntry.getValue() == null || dimEntry.getValue().size() == 0) {
                    continue;
                }
                if (BgDimensionServiceHelper.hasUserDefinedDimension(curDim)) {
                    ignoreField = 'f' + curDim.getFieldMapped();
                } else {
                    ignoreField = (String) OlapConstant.getFieldMap().get(curDim.getNumber());
                }
                // The ids pass through a Set, so their order inside the parentheses is not fixed.
                Set<String> idStrs = dimEntry.getValue().stream().map(id -> String.valueOf(id)).collect(Collectors.toSet());
                String ids = String.join(",", idStrs);
                dimWhere = StringUtils.join(new String[]{" ", ignoreField, " in (", ids, ")"});

                dimFilters.add(dimWhere);
            }
        }

        if(dimFilters.size() > 0) {
            where = String.join(" and ", dimFilters);
        }
        return where;
    }

}
