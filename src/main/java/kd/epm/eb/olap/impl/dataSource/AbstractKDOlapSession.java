/*
 * Base OLAP session bound to one cube, and it reaches its server through that cube. The id is
 * generated at construction. checkRequest rejects a null request or one without a service name.
 * filterMemberPermission cuts the request's query members down to those the user may read, drops
 * queries left with no members, and fails when no query remains. close clears the id and the cube.
 */
package kd.epm.eb.olap.impl.dataSource;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.dataSource.IKDOlapSession;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 多维会话
 */
public abstract class AbstractKDOlapSession implements IKDOlapSession {

    protected final static Log log = LogFactory.getLog(AbstractKDOlapSession.class);

    private String id = null;

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return this.id;
    }

    /**
     * Private, so every subclass must pass a cube through the public constructor, which chains
     * here to generate the id first.
     */
    private AbstractKDOlapSession() {
        initialize();
    }

    public AbstractKDOlapSession(IKDCube cube) {
        this();
        this.cube = cube;
    }

    @Override
    public final void initialize() {
        setId(createId());
    }

    @Override
    public IKDOlapServer getServer() {
        // Reads the server from the cube, so it needs a cube to be set; after close the cube is
        // null.
        return getCube().getServer();
    }

    private IKDCube cube = null;

    @Override
    public IKDCube getCube() {
        return this.cube;
    }

    /**
     * 检测请求参数正确
     */
    protected void checkRequest(IKDOlapRequest request) {
        if (request == null) {
            throw new KDBizException(ResManager.loadKDString("多维查询错误，无效的请求。", "AbstractKDOlapSession_0", "epm-eb-olap", new Object[0]));
        }
        if (request.getOlapServerName() == null) {
            throw new KDBizException(ResManager.loadKDString("多维查询错误，无效的请求服务名。", "AbstractKDOlapSession_1", "epm-eb-olap", new Object[0]));
        }
    }

    /**
     * 过滤成员数据读取权限。
     * 默认去掉无权限节点。
     */
    protected void filterMemberPermission(@NotNull IKDOlapRequest request, @NotNull LogStats stats) {
        //忽略读取权限时。
        if (PropertyUtils.isIgnReadPerm(request.getProperties())) {
            // When the request's properties say to ignore read permission, the queries are left
            // untouched.
            stats.addInfo("ignore-read-permission.");
            return;
        }
        stats.addInfo("begin-filter-permission.");

        Long modelId = request.getCubeId();
        Long busModelId = request.getOlapQuery().getBusModelId();

        //维度成员权限{维度编码->[成员编码]}
        Map<String, Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(32);
        //暂存无权限
        List<Member> noPerm = new LinkedList<>();
        //暂存需要删除的查询
        Set<IKDQuery> removes = new LinkedHashSet<>();
        //无权限异常信息
        Set<String> tags = new LinkedHashSet<>();
        //过滤成员权限
        for (IKDQuery query : request.getOlapQuery().getQueries()) {
            for (Dimension dimension : query.getDimension()) {
                //取维度成员编码权限
                if (!permissionMap.containsKey(dimension.getNumber())) {
                    // Looked up once per dimension number for the whole request; later queries
                    // that use the same dimension reuse the map entry.
                    Set<String> permNumbers = DimMembPermHelper.getPermMembNumbers(dimension.getNumber(), modelId, busModelId, DataPermTypeEnum.READ, true);
                    if (permNumbers != null) {
                        permissionMap.put(dimension.getNumber(), new HashSet<>(permNumbers));
                    } else {
                        // A null entry means this dimension is not filtered. Storing it keeps
                        // containsKey true, so the helper is not called again, and the null check
                        // below skips the filtering.
                        permissionMap.put(dimension.getNumber(), null);
                    }
                }
                Set<String> permissions = permissionMap.get(dimension.getNumber());
                if (permissions != null) {
                    // The list is reused across dimensions, so it is emptied before each pass.
                    noPerm.clear();
                    //成员编码过滤，权限内成员
                    for (Member member : dimension.getMembers()) {
                        // Example: members A and B with a permitted set of {A} leave only A. An
                        // empty permitted set removes both, and the query is then dropped below.
                        if (!permissions.contains(member.getNumber())) {
                            noPerm.add(member);
                        }
                    }
                    //去除无权限成员，保留有权限成员。
                    if (!noPerm.isEmpty()) {
                        dimension.remove(noPerm);
                    }
                    //有权限过滤（无权限），查询过滤掉，没有成员过滤的非法查询。
                    if (dimension.getMembers().isEmpty()) {
                        // Queries are only collected here and removed after the loop, so the query
                        // list is not changed while it is being iterated.
                        removes.add(query);
                        // The tags set holds each message once, so a dimension denied in several
                        // queries is reported only once.
                        tags.add(ResManager.loadResFormat(
                                "当前用户没有(%1)维度的成员读取权限",
                                "AbstractKDOlapSession_2",
                                "epm-eb-olap",
                                new Object[]{dimension.getName()}));
                        stats.addInfo("query-remove.(" + dimension.getNumber() + " member is null by filter permission)");
                    }
                }
            }
        }
        //查询过滤（无权限过滤）
        if (!removes.isEmpty()) {
            // An exception follows only if these removals leave no query at all. If some query
            // survives, the denied ones are dropped with only the stats entries to show it.
            request.getOlapQuery().removeQuery(removes);
            //全是无权限查询，抛出异常。
            if (request.getOlapQuery().getQueries().isEmpty() && !tags.isEmpty()) {
                // One exception carries all denied dimensions, with their messages joined by
                // commas.
                throw new KDBizException(StringUtils.join(tags, ','));
            }
        }
        stats.add("end-filter-permission.");
    }

    /**
     * 释放资源
     */
    @Override
    public void close() {
        this.id = null;
        this.cube = null;
    }
}
