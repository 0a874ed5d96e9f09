/*
 * Base for cube data readers: subclasses implement doQuery, and this class supplies the helpers
 * they share. It lazily caches the business model's edit view ids and builds view id maps filtered
 * by a float key from the request's views. It checks a member against the user's read permission
 * for its dimension, caching results per dimension, and logs a request's dimensions and views.
 * Both caches live on the instance and are filled by the first call, so later calls with another
 * request or user get the earlier results.
 */
package kd.epm.eb.olap.impl.query;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.query.IKDQueryView;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractKDData {

    public static final Log log = LogFactory.getLog(AbstractKDData.class);

    private LogStats stats;

    protected LogStats getStats() {
        return stats;
    }

    public AbstractKDData(@NotNull LogStats stats) {
        this.stats = stats;
    }

    /**
     * 读取模型下的数据视图id
     */
    private Map<String, Long> viewIds = null;

    /**
     * Loads once per instance; later calls return the cached map and ignore their request
     * argument.
     */
    public Map<String, Long> getViewIds(IKDOlapRequest request) {
        if (viewIds == null) {
            viewIds = BusinessModelServiceHelper.getEditViewIds(request.getOlapQuery().getBusModelId());

        }
        return viewIds;
    }

    /**
     * 仅仅包含对应的浮动类型(floatKey可能为空)
     * 如果floatKey为null，只返回编码中不含"_"的数据视图
     * 如果floatKey不为null，另外加入该浮动类型对应的数据视图
     */
    protected Map<String, Long> getViewIds(String floatKey, IKDOlapRequest request) {
        if (request == null) {
            return null;
        }
        // Rebuilt on every call, so the caller may change the returned map freely.
        Map<String, Long> viewIds = Maps.newHashMapWithExpectedSize(32);
        //所有或者普通类型数据视图信息
        for (Map.Entry<String, Long> entry : request.getOlapQuery().getViews().entrySet()) {
            // Keys without '_' are plain views and are always included.
            if (entry.getKey().indexOf('_') == -1) {
                viewIds.put(entry.getKey(), entry.getValue());
            }
        }

        //浮动类型
        if (floatKey != null) {
            for (Map.Entry<String, Long> entry : request.getOlapQuery().getViews().entrySet()) {
                // Requiring index > 0 skips keys that start with '_', which would have an empty
                // prefix.
                if (entry.getKey().indexOf('_') > 0) {
                    // For "A_F1" the parts are ["A","F1"]; with floatKey "F1" the id is stored
                    // under "A", replacing any plain "A" view. For "A_F1_X" only the second part
                    // is compared.
                    String[] tmpStr = entry.getKey().split("_");
                    // A key such as "A_" splits to ["A"] because split drops trailing empty
                    // strings, so it is skipped.
                    if (tmpStr == null || tmpStr.length <= 1) {
                        continue;
                    }
                    if (floatKey.equals(tmpStr[1])) {
                        viewIds.put(tmpStr[0], entry.getValue());
                    }
                }
            }
        }

        return viewIds;
    }

    /**
     * 查询数据
     */
    public abstract IKDQueryView doQuery(@NotNull IKDCube cube, @NotNull IKDOlapRequest request);

    /**
     * 维度成员权限
     */
    private Map<String, Set<Long>> readPermissionMap = Maps.newHashMapWithExpectedSize(32);

    protected Map<String, Set<Long>> getReadPermissionMap() {
        return readPermissionMap;
    }

    /**
     * 权限过滤(保留有权限的)
     *
     * @return true 表示可保留， false不保留
     */
    protected boolean filterPermission(Long modelId, Long busModelId, Long userId, String dimensionNumber, Member member) {
        // Without a model, dimension or member the member is dropped; userId and busModelId are
        // passed on unchecked.
        if (modelId == null || dimensionNumber == null || member == null) {
            return false;
        }
        // The cache is keyed only by dimension number, so the user and models of the first lookup
        // decide all later answers for that dimension.
        if (!getReadPermissionMap().containsKey(dimensionNumber)) {
            Set<Long> permissions = DimMembPermHelper.getPermMembIds(userId, dimensionNumber, modelId, busModelId, DataPermTypeEnum.READ, true);
            if (permissions != null) {

                getReadPermissionMap().put(dimensionNumber, permissions);
            } else {
                // A null result is still stored so containsKey succeeds next time and the helper
                // is not called again.
                getReadPermissionMap().put(dimensionNumber, null);
            }
        }
        Set<Long> permission = getReadPermissionMap().get(dimensionNumber);
        // A null set means no restriction for that dimension, so every member is kept.
        if (permission == null || permission.contains(member.getId())) {
            return true;
        }
        return false;
    }

    /**
     * 写入取数请求日志
     * 简略的输出写入。
     */
    protected void writeRequestLog(IKDOlapRequest request) {
        if (request == null) {
            return;
        }
        // Writes one line per query with its dimensions, then one line with the views.
        int size = request.getOlapQuery().getQueries().size();
        for (int i = 0; i < size; i++) {
            log.info("request-get" + i + JSONObject.toJSONString(request.getOlapQuery().getQueries().get(i).getDimension()));
        }
        log.info("doQuery-get-view" + JSONObject.toJSONString(request.getOlapQuery().getViews()));
    }

}
