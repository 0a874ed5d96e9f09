/*
 * Resolves each query's dimension members to cached member ids and hands each resolved map to a
 * GetTaskThread for fetching. getMembers walks the request's queries in order, looks up the
 * per-dimension view ids for each query, and lets getMember translate member numbers into ids
 * through the cube's model cache. The result is keyed by query id, with one member map per query
 * appended to that id's list, and that map is what the parent's task building consumes.
 */
package kd.epm.eb.olap.impl.query.getData;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.query.AbstractGFData;
import kd.epm.eb.olap.impl.query.task.AbstractBaseTask;
import kd.epm.eb.olap.impl.query.task.GetTaskThread;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDataGet extends AbstractGFData {


    public AbstractDataGet(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * Each task receives the member map that getMember built for one query.
     */
    @Override
    protected AbstractBaseTask getCallable(@NotNull IKDCube cube, @NotNull IKDOlapRequest request, IOlapQuery olapQuery, IKDQuery query, Map<String, Set<Long>> memberMap) {
        return new GetTaskThread(cube, request, olapQuery, query, memberMap);
    }

    /**
     * Returns an empty map when cube or request is null; otherwise it returns one entry per
     * distinct query id.
     */
    @Override
    protected Map<String, List<Map<String, Set<Long>>>> getMembers(IKDCube cube, IKDOlapRequest request) {
        if (cube != null && request != null) {

            final Map<String, List<Map<String, Set<Long>>>> floatMemberMap = Maps.newHashMapWithExpectedSize(request.getOlapQuery().getQueries().size());
            final IModelCacheHelper cacheHelper = cube.getModelCache();

            final int size = request.getOlapQuery().getQueries().size();

            for (int i = 0; i < size; i++) {

                final IKDQuery query = request.getOlapQuery().getQueries().get(i);
                Map<String, Long> viewIds = getViewIds(query.getId(), request);
                // Queries that share an id share one list: two queries with id "A" give one key
                // "A" holding two member maps in query order.
                List<Map<String, Set<Long>>> floatArea = floatMemberMap
                        .computeIfAbsent(query.getId(), k -> new LinkedList<>());

                Map<String, Set<Long>> memberMap = getMember(cacheHelper, query, viewIds);
                floatArea.add(memberMap);
            }

            return floatMemberMap;
        }
        return new HashMap<>();
    }


    /**
     * Maps each dimension number to an insertion-ordered set of member ids. A member the cache
     * cannot find under that dimension's view is left out, so a dimension whose members are all
     * missing still maps to an empty set.
     */
    private Map<String, Set<Long>> getMember(@NotNull IModelCacheHelper cacheHelper, IKDQuery query, Map<String, Long> viewIds) {
        final Map<String, Set<Long>> memberMap = Maps.newHashMapWithExpectedSize(query.getDimension().size());

        final StringBuilder errors = new StringBuilder();
        boolean hasNoFind = false;
        for (Dimension dimension : query.getDimension()) {

            final Long viewId = viewIds.get(dimension.getNumber());

            // The flag and the message buffer are reset for each dimension, so each warning lists
            // only that dimension's missing members.
            hasNoFind = false;
            errors.setLength(0);
            errors.append("member-no-find. dimension = ").append(dimension.getNumber()).append(", member in (");

            final Set<Long> memberIds = memberMap.computeIfAbsent(dimension.getNumber(), k -> new LinkedHashSet<>());
            for (Member member : dimension.getMembers()) {
                final kd.epm.eb.common.cache.impl.Member cachedMember = cacheHelper.getMember(dimension.getNumber(), viewId, member.getNumber());

                if (cachedMember == null) {
                    hasNoFind = true;
                    errors.append(member.getNumber()).append(',');
                } else {
                    memberIds.add(cachedMember.getId());
                }

            }
            if (hasNoFind) {
                log.warn(errors.toString());
            }
        }

        return memberMap;
    }
}
