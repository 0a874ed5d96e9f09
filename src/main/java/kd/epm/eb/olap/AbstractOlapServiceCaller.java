/*
 * Checks OLAP save and query requests before they are run, throwing a KDBizException with a
 * localized message when a required part is missing. Save checks need the cube id and valid OLAP
 * data. Query checks need the cube id and business model id, and also a dataset id unless the
 * request properties say to ignore the dataset. verifyDimension then checks each query's
 * dimensions, either against the dataset's dimensions or against a fixed default set. Missing
 * user-defined or internal-company dimensions are filled with their "none" member, which changes
 * the request in place.
 */
package kd.epm.eb.olap;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.OlapConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

/**
 * olap调用抽象类，主要是判断传递的参数是否正确
 */
public abstract class AbstractOlapServiceCaller implements IOlapServiceCaller {

    protected void verifySave(IKDOlapRequest request) {
        if (request == null) {
            throw new KDBizException(ResManager.loadKDString("数据保存错误，请求不能为空", "AbstractOlapServiceCaller_0", "epm-eb-mservice", new Object[0]));
        }
        // Unlike verifyQuery, this check is written out here: a null cube id or the value 0 are
        // both rejected.
        if (request.getCubeId() == null || request.getCubeId() == 0) {
            throw new KDBizException(ResManager.loadKDString("数据保存错误，体系id不能为空", "AbstractOlapServiceCaller_1", "epm-eb-mservice", new Object[0]));
        }
        // The OLAP data decides whether it is valid through its own check(); a false result is
        // treated the same as missing data.
        if (request.getOlapData() == null || !request.getOlapData().check()) {
            throw new KDBizException(ResManager.loadKDString("数据保存错误，用户不能为空或者0", "AbstractOlapServiceCaller_2", "epm-eb-mservice", new Object[0]));
        }
    }

    /**
     * Checks run in order, so the first missing id decides which message is thrown.
     */
    protected void verifyQuery(IKDOlapRequest request) {
        if (request == null) {
            throw new KDBizException(ResManager.loadKDString("数据查询错误，请求不能为空", "AbstractOlapServiceCaller_3", "epm-eb-mservice", new Object[0]));
        }
        if (IDUtils.isNull(request.getCubeId())) {
            throw new KDBizException(ResManager.loadKDString("数据查询错误，体系id不能为空", "AbstractOlapServiceCaller_4", "epm-eb-mservice", new Object[0]));
        }
        if (IDUtils.isNull(request.getOlapQuery().getBusModelId())) {
            throw new KDBizException(ResManager.loadKDString("数据查询错误，业务模型id不能为空或者0，请检查业务模型或是否设置控制维度", "AbstractOlapServiceCaller_5", "epm-eb-mservice", new Object[0]));
        }
        // When the request properties ask to ignore the dataset, the dataset id may be absent.
        boolean ignDataset = PropertyUtils.isIgnDataset(request.getProperties());
        if (!ignDataset && IDUtils.isNull(request.getOlapQuery().getDatasetId())) {
            throw new KDBizException(ResManager.loadKDString("数据查询错误，数据集id不能为空或者0", "AbstractOlapServiceCaller_6", "epm-eb-mservice", new Object[0]));
        }
    }

    /**
     * 校验查询维度，数据集中缺少的自定义维度或内部公司维度补充空成员
     */
    protected void verifyDimension(IKDOlapRequest request, boolean hasFloatQuery) {
        // A null request or query is skipped here without any error.
        if (request == null || request.getOlapQuery() == null) {
            return;
        }
        //处理个性化维度
        IModelCacheHelper cacheHelper = request.getOlapQuery().getModelCacheHelper();
        // The cache helper is resolved from the model id once and stored back on the query, so
        // later callers reuse the same helper.
        if (cacheHelper == null) {
            cacheHelper = ModelCacheContext.getOrCreate(request.getOlapQuery().getModelId());
            request.getOlapQuery().setModelCacheHelper(cacheHelper);
        }
        //按请求属性决定是否忽略数据集
        boolean ignDataset = PropertyUtils.isIgnDataset(request.getProperties());
        Map<String, Dimension> dimensionMap = null;
        // The dimension map stays null when the dataset is ignored; that null later selects the
        // fixed-dimension check.
        if (!ignDataset) {
            dimensionMap = cacheHelper.getDimensionMap(request.getOlapQuery().getDatasetId());
        }
        for (IKDQuery query : request.getOlapQuery().getQueries()) {
            // An empty dimension list is allowed only when this is a float query that has at least
            // one float row or float column.
            if (query.getDimension() == null || query.getDimension().isEmpty()) {
                //如果有浮动，此时当前查询维度数据可以为空
                if (!hasFloatQuery || (query.getFloatRows().isEmpty() && query.getFloatCols().isEmpty())) {
                    throw new KDBizException(ResManager.loadKDString("数据查询错误，数据查询的维度数据不能为空", "AbstractOlapServiceCaller_7", "epm-eb-mservice", new Object[0]));
                }
            }
            // Every fixed dimension must name at least one member.
            for (kd.epm.eb.common.model.Dimension dimension : query.getDimension()) {
                if (dimension.getMembers().isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("数据查询错误，数据查询的维度成员数据不能为空", "AbstractOlapServiceCaller_8", "epm-eb-mservice", new Object[0]));
                }
            }
            //所有的维度，都需要检查
            Set<String> queryDims = query.getDimension().stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());
            // Float dimensions count as present dimensions, so they are not reported as missing.
            if (hasFloatQuery) {
                //如果有浮动，浮动查询的维度也在加
                if (!query.getFloatRows().isEmpty()) {//可能没有浮动
	                // Only the first float row is read, on the premise that every float row
	                // carries the same dimensions.
	                kd.epm.eb.common.model.Dimension[] dimensions =query.getFloatRows().get(0);//此处浮动维度都是一样的
                    if(dimensions!=null) {
	                    for (kd.epm.eb.common.model.Dimension _floatRow : dimensions) {
	                        queryDims.add(_floatRow.getNumber());
	                    }
                   	} 
                }
                if (!query.getFloatCols().isEmpty()) {
                    for (kd.epm.eb.common.model.Dimension _floatCol : query.getFloatCols()) {
                        queryDims.add(_floatCol.getNumber());
                    }
                }
            }
            // Every dataset dimension that the query does not cover must either be filled here or
            // cause an error.
            if (dimensionMap != null) {//有数据集参数
                //对比当前请求是否缺失维度
                for (Dimension dimension : dimensionMap.values()) {
                    if (queryDims.contains(dimension.getNumber())) {
                        continue;
                    }
                    //自定义维度或内部公司，补充空成员
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension) || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                        // The filled-in dimension holds just the cache's "none" member. For
                        // example, if the dataset has user-defined dimension A and the query lacks
                        // it, A is added with only its none member.
                        kd.epm.eb.common.model.Dimension _dimension = kd.epm.eb.common.model.Dimension.loadFormCache(dimension);
                        _dimension.add(Member.loadFormCache(dimension.getMember(dimension.getNoneNumber())));
                        query.addDimension(_dimension);
                        continue;
                    }
                    // Any other missing dimension stops the query, and the message gives its name
                    // and number.
                    throw new KDBizException(ResManager.loadResFormat("数据查询错误，参数缺少 %1 维度(%2)", "AbstractOlapServiceCaller_9", "epm-eb-mservice", dimension.getName(), dimension.getNumber()));
                }
            } else {
                //对比当前请求是否缺失维度
                for (String dimNumber : OlapConstant.DEFAULT_EPM_FIX_DIMENSION) {
                    if (!queryDims.contains(dimNumber)) {
                        throw new KDBizException(ResManager.loadResFormat("数据查询错误，参数缺少 %1 维度", "AbstractOlapServiceCaller_10", "epm-eb-mservice", dimNumber));
                    }
                }
            }
        }
    }


}
