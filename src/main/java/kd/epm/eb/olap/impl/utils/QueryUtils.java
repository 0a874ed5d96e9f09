/*
 * Validates a cube and OLAP request before data is queried, throwing KDBizException with a
 * localized message at the first rule that fails. Checks run in this order: non-null cube, request
 * and query; a business model and dataset unless IGNORE_DATASET is set; a non-empty list of used
 * dimensions. Then, for each query, the dimension count must be no larger than the used list, and
 * each dimension must have a non-empty member list.
 */
package kd.epm.eb.olap.impl.utils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQuery;

public class QueryUtils {

    /**
     * 请求数据时，对入参做校验（不通过时报错）
     */
    public static void check(IKDCube cube, IKDOlapRequest request) {
        if (cube == null || request == null) {
            throw new KDBizException(ResManager.loadKDString("查询请求参数不能为空", "KDDataQueryAgent_0", "epm-eb-olap"));
        }
        if (request.getOlapQuery() == null) {
            throw new KDBizException(ResManager.loadKDString("查询请求参数不能为空", "KDDataQueryAgent_0", "epm-eb-olap"));
        }
        boolean ignDataset = PropertyUtils.isIgnDataset(request.getProperties());
        if (!ignDataset) {
            // A business model id of 0 is rejected like null; the dataset id is checked only for
            // null.
            if (request.getOlapQuery().getBusModelId() == null || request.getOlapQuery().getBusModelId() == 0) {
                throw new KDBizException(ResManager.loadKDString("查询请求中业务模型不能为空", "KDDataQueryAgent_1", "epm-eb-olap"));
            }
            if (request.getOlapQuery().getDatasetId() == null) {
                throw new KDBizException(ResManager.loadKDString("查询请求中数据集不能为空", "KDDataQueryAgent_2", "epm-eb-olap"));
            }
        }

        if (request.getOlapQuery().getUseDimensions() == null || request.getOlapQuery().getUseDimensions().size() == 0) {
            throw new KDBizException(ResManager.loadKDString("查询请求中查询的维度范围不能为空", "KDDataQueryAgent_3", "epm-eb-olap"));
        }
        List<Dimension> dimensions = request.getOlapQuery().getUseDimensions();

        //判断是否是维度，不存在
        Set<String> allDimensions = dimensions.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        // The used dimension numbers joined with commas, used only in the error message below.
        String useDimStr = dimensions.stream().map(BaseCache::getNumber).collect(Collectors.joining(","));
        for (Dimension iDim : dimensions) {
            if (SysDimensionEnum.Entity.getNumber().equals(iDim.getNumber())) {
            } else if (allDimensions.contains(iDim.getNumber())) {
            } else {
                throw new KDBizException(ResManager.loadResFormat("查询请求中有业务模型中不存在的维度(%1)", "KDDataQueryAgent_4", "epm-eb-olap", iDim.getNumber()));
            }
        }

        int queryCount = request.getOlapQuery().getQueries().size();
        for (int i = 0; i < queryCount; i++) {
            IKDQuery query = request.getOlapQuery().getQueries().get(i);
            // Only a query with more dimensions than are used fails: with 5 used dimensions, a
            // query over 6 throws while one over 4 passes.
            if (dimensions.size() < query.getDimension().size()) {
                String reqStr = query.getDimension().stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.joining(","));
                throw new KDBizException(ResManager.loadResFormat("查询请求的维度数量(%1)与体系维度数量(%2)不一致", "KDDataQueryAgent_5", "epm-eb-olap", reqStr, useDimStr));
            }

            //查询范围校验 查询的范围不能为空
            for (kd.epm.eb.common.model.Dimension dimension : query.getDimension()) {
                if (dimension.getMembers() == null || dimension.getMembers().isEmpty()) {
                    throw new KDBizException(ResManager.loadResFormat("查询请求中编码为%1维度的维度成员为空", "KDDataQueryAgent_6", "epm-eb-olap", dimension.getNumber()));
                }
            }
        }
    }
}
