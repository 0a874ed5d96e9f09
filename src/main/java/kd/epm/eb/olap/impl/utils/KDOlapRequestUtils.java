/*
 * Builds IKDOlapRequest objects for a cube, either carrying cell data through OlapData or carrying
 * queries built from SelectCommandInfo filters. Most overloads fill in defaults and hand off to
 * one of two builders: the cell builder, which wraps OlapData.of, and the command builder, which
 * resolves dataset dimensions, the business model and the view map from the model cache. The
 * command builder then turns each filter item into a Dimension whose Members are checked against
 * that cache. A separate overload builds a float-row IKDQuery, and the deprecated overloads
 * forward into the command path with isOnlyLeaf set to false.
 */
package kd.epm.eb.olap.impl.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.dataSource.KDOlapRequest;
import kd.epm.eb.olap.impl.metadata.OlapData;
import kd.epm.eb.olap.impl.metadata.OlapQuery;
import kd.epm.eb.olap.impl.query.KDQuery;

public class KDOlapRequestUtils {

    private static final Log log = LogFactory.getLog(KDOlapRequestUtils.class);

    public static IKDOlapRequest of(Long cubeId, Long busModelId, Long datasetId, List<IKDCell> cells) {
        return of(UserUtils.getUserId(), cubeId, busModelId, datasetId, cells);
    }

    /**
     * Dimension numbers and the dimension map are read only when datasetId is non-null and
     * non-zero; otherwise both stay null and OlapData receives nulls.
     */
    public static IKDOlapRequest of(Long modifierId, Long cubeId, Long busModelId, Long datasetId, List<IKDCell> cells) {
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(cubeId);
        String[] dimensions = null;
        Map<String , Dimension> dimensionMap = null;
        if (datasetId != null && datasetId != 0L) {
            dimensions = cacheHelper.getDimensionNums(datasetId);
            dimensionMap = cacheHelper.getDimensionMap(datasetId);
        }
        return of(modifierId, cubeId, busModelId, datasetId, dimensions, dimensionMap, cells);
    }

    public static IKDOlapRequest of(Long modifierId, Long cubeId, Long busModelId, Long datasetId, String[] dimension, Map<String, Dimension> dimensionMap, List<IKDCell> cells) {
        IKDOlapRequest request = new KDOlapRequest();
        request.setCubeId(cubeId);
        request.setOlapData(OlapData.of(modifierId,busModelId, datasetId, dimension, dimensionMap, cells));
        return request;
    }

    public static IKDOlapRequest of(Long cubeId, IOlapData olapData) {
        IKDOlapRequest request = new KDOlapRequest();
        request.setCubeId(cubeId);
        request.setOlapData(olapData);
        return request;
    }

    public static IKDOlapRequest of(Long modelId, Long datasetId, SelectCommandInfo queryInfo) {
        return of(modelId, datasetId, null, queryInfo, false);
    }

    public static IKDOlapRequest of(Long modelId, Long datasetId, Long reportId, SelectCommandInfo queryInfo) {
        return of(modelId, datasetId, reportId, queryInfo, false);
    }

    public static IKDOlapRequest of(Long modelId, Long datasetId, SelectCommandInfo queryInfo, boolean isOnlyLeaf) {
        return of(modelId, datasetId, null, queryInfo, isOnlyLeaf);
    }

    /**
     * Passes a null cache helper, null business model and null views, so the command builder
     * derives all three from the cube id and dataset.
     */
    public static IKDOlapRequest of(Long modelId, Long datasetId, Long reportId, SelectCommandInfo queryInfo, boolean isOnlyLeaf) {
        return of(null, modelId, null, datasetId, reportId, queryInfo, null, isOnlyLeaf);
    }

    /**
     * Wraps the single SelectCommandInfo as a command with a null key, so its query has no id and
     * each dimension's view comes only from the plain dimension-number entry in viewIds.
     */
    private static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long cubeId, Long busModelId, Long datasetId, Long reportId, SelectCommandInfo queryInfo, Map<String, Long> viewIds, boolean isOnlyLeaf) {
        return of(modelCacheHelper, cubeId, busModelId, datasetId, reportId, new OlapCommandInfo[]{OlapCommandInfo.of(null, queryInfo)}, viewIds, isOnlyLeaf);
    }

    /**
     * Returns null when cubeId is null. Throws KDBizException for an unknown dimension, a null
     * member number or an unknown member. Throws NullPointerException when a filter item ends with
     * no members, for example when isOnlyLeaf drops every parent member listed. A command with a
     * null SelectCommandInfo still adds a query, but that query has no dimensions.
     */
    public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long cubeId, Long busModelId, Long datasetId, Long reportId, OlapCommandInfo[] commands, Map<String, Long> viewIds, boolean isOnlyLeaf) {
        if (cubeId == null) {
            return null;
        }
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(cubeId);
        }

        kd.epm.eb.common.model.Dimension dimension = null;
        Dimension dimCache = null;
        Member member = null;
        kd.epm.eb.common.cache.impl.Member memberCache = null;

        IKDOlapRequest request = new KDOlapRequest();
        request.setCubeId(cubeId);

        String[] useDimension = null;
        Map<String, Dimension> dimensionMap = null;
        if (datasetId != null && datasetId != 0L) {
            useDimension = modelCacheHelper.getDimensionNums(datasetId);
            dimensionMap = modelCacheHelper.getDimensionMap(datasetId);
            // A busModelId of 0 is treated like null and replaced by the dataset's business model
            // from the cache.
            if (busModelId == null || busModelId == 0) {
                busModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
            }
        }

        // A caller-supplied, non-empty view map is kept; only a null or empty one is replaced. If
        // busModelId is still null here, viewIds may stay null and is passed to addViews as is.
        if ((viewIds == null || viewIds.isEmpty()) && busModelId != null) {
            viewIds = modelCacheHelper.getViewsByBusModel(busModelId);
        }

        IOlapQuery olapQuery = new OlapQuery(busModelId, datasetId, useDimension,dimensionMap);
        olapQuery.setModelCacheHelper(modelCacheHelper);
        request.setOlapQuery(olapQuery);
        if (reportId != null) {
            request.getProperties().setPropertyValue("REPORT_ID", KDValue.valueOf(String.valueOf(reportId)));
        }
        if (commands != null) {
            for (OlapCommandInfo command : commands) {
                IKDQuery query = new KDQuery();
                query.setId(command.getKey());
                if (command.getCommand() != null) {
                    // Each filter item's name is treated as a dimension number and must exist in
                    // the model cache.
                    for (DimensionFilterItem item : command.getCommand().getFilter()) {
                        dimCache = modelCacheHelper.getDimension(item.getName());
                        if (dimCache == null) {
                            throw new KDBizException(
                                    ResManager.loadResFormat("指定编码（%1）的维度不存在，请检查", "KDOlapRequestUtils_5", "epm-eb-olap", item.getName()));
                        }
                        // A new Dimension is made for every filter item, copying only the short
                        // number and field mapping from the cache, so the members added below
                        // belong to this query alone.
                        dimension = new kd.epm.eb.common.model.Dimension(null, item.getName(), item.getName());
                        dimension.setShortNumber(dimCache.getShortNumber());
                        dimension.setFieldMapped(dimCache.getFieldMapped());
                        Long viewId = null;
                        // The query id is split on underscores and each part is tried as
                        // "dimNumber_part" in order; the first hit wins. For a query id "F1_A" and
                        // dimension "Entity", the keys "Entity_F1" and then "Entity_A" are tried.
                        if (query.getId() != null && viewIds != null) {
                            String[] partition = query.getId().split("_");
                            for (String partitionKey : partition) {
                                viewId = viewIds.get(dimCache.getNumber() + '_' + partitionKey);
                                if (viewId != null) {
                                    break;
                                }
                            }
                        }
                        // Falls back to the view keyed by the dimension number alone; if that is
                        // also absent, getMember is called with a null view id.
                        if (viewId == null && viewIds != null) {
                            viewId = viewIds.get(dimCache.getNumber());
                        }
                        for (String memberNum : item.getValues()) {
                            if (memberNum == null) {
                                throw new KDBizException(
                                        ResManager.loadResFormat("指定编码（%1）的维度成员为空，请检查", "KDOlapRequestUtils_6", "epm-eb-olap", dimension.getNumber()));
                            }
                            memberCache = dimCache.getMember(viewId, memberNum);
                            if (memberCache == null) {
                                throw new KDBizException(
                                        ResManager.loadResFormat("指定编码（%1-%2）的维度成员不存在，请检查", "KDOlapRequestUtils_7", "epm-eb-olap", dimension.getNumber(), memberNum));
                            }
                            // In leaf-only mode a non-leaf member is skipped silently, but only
                            // after the existence check above, so unknown members still fail.
                            if (isOnlyLeaf && !memberCache.isLeaf()) {
                                continue;
                            }
                            member = new Member(dimension);
                            member.setId(memberCache.getId());
                            member.setNumber(memberNum);
                            member.setLongNumber(memberCache.getLongNumber());
                            dimension.add(member);
                        }
                        // Fails when no member survived the loop, either because item.getValues()
                        // was empty or because leaf filtering removed all of them.
                        if (dimension.getMembers().isEmpty()) {
                            throw new NullPointerException(
                                    ResManager.loadResFormat("查询请求中%1的成员范围为空", "KDOlapRequestUtils_3", "epm-eb-olap", dimension.getName()));
                        }
                        query.addDimension(dimension);
                    }
                }
                request.getOlapQuery().addQuery(query);
            }
        }
        // Views are attached once, after all queries are built.
        request.getOlapQuery().addViews(viewIds);
        return request;
    }


    /**
     * Builds a float query keyed by floatKey. It returns null when the key is null or rows is null
     * or empty. Null or empty rows are skipped, and cols is added unchanged.
     */
    public static IKDQuery of(String floatKey, List<kd.epm.eb.common.model.Dimension[]> rows, List<kd.epm.eb.common.model.Dimension> cols) {
        if (floatKey == null || rows == null || rows.isEmpty()) {
            return null;
        }
        IKDQuery query = new KDQuery();
        query.setId(floatKey);
        for (kd.epm.eb.common.model.Dimension[] row : rows) {
            if (row == null || row.length == 0) {
                continue;
            }
            query.addFloatRow(row);
        }
        query.addFloatCols(cols);
        return query;
    }

    /**
     * Looks up the business model through DatasetServiceHelper rather than the model cache, and
     * only when datasetId is non-null and non-zero. The reportId is set to null.
     */
    @Deprecated
    public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long cubeId, Long datasetId, SelectCommandInfo queryInfo, Map<String, Long> viewIds) {
        Long bizModelIdByDataSetId =null;
        if (datasetId!=null && datasetId!=0L) {
            bizModelIdByDataSetId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(
                    datasetId);
        }
        return of(modelCacheHelper, cubeId, bizModelIdByDataSetId, datasetId, null, queryInfo, viewIds);
    }

    @Deprecated
    public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long cubeId, Long busModelId, Long datasetId, SelectCommandInfo queryInfo, Map<String, Long> viewIds) {
        return of(modelCacheHelper, cubeId, busModelId, datasetId, null, queryInfo, viewIds);
    }

    /**
     * Forwards to the single-command builder with leaf filtering off.
     */
    @Deprecated
    public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long cubeId, Long busModelId, Long datasetId, Long reportId, SelectCommandInfo queryInfo, Map<String, Long> viewIds) {
        return of(modelCacheHelper, cubeId, busModelId, datasetId, reportId, queryInfo, viewIds, false);
    }
}
