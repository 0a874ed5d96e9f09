/*
 * Adds to the base OLAP request a lazily built map from dimension number to the member numbers
 * named by the request's queries, two more such maps computed by OptimizeUtils (with and without
 * scope), and a settable query view. Each map is computed on first use and cached for the life of
 * the request. Copies reuse whichever maps are already cached.
 */
package kd.epm.eb.olap.impl.dataSource;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.utils.OptimizeUtils;

public class KDOlapRequest extends AbstractKDOlapRequest {

    // 查询和更新过程中的成员过滤逻辑需要此集合
    private Map<String, Set<String>> refMember = null;

    /**
     * Merges members across all queries by dimension number. For example, if query one has Entity
     * members A and B and query two has Entity member C, the result is Entity mapped to {A, B, C}.
     * Dimensions whose member list is null get no entry. The map is built once, so later changes
     * to the queries are not reflected.
     */
    @Override
    public Map<String, Set<String>> getRefMember() {
        if(refMember == null) {
            Map<String, Set<String>> _refMember = new HashMap<>();

            Set<String> tmpSet = null;
            List<Member> members = null;
            for(IKDQuery query : getOlapQuery().getQueries()) {
                for(Dimension dimension : query.getDimension()) {
                    members = dimension.getMembers();
                    if(members != null) {
                        tmpSet = _refMember.get(dimension.getNumber());
                        if(tmpSet == null) {
                            tmpSet = Sets.newHashSetWithExpectedSize(members.size());
                            _refMember.put(dimension.getNumber(), tmpSet);
                        }
                        for(Member member : members) {
                            tmpSet.add(member.getNumber());
                        }
                    }
                }
            }

            // Only the outer map is read-only; the member sets inside are ordinary HashSets.
            refMember = Collections.unmodifiableMap(_refMember);
        }
        return refMember;
    }

    protected void setRefMember(Map<String, Set<String>> refMember) {
        this.refMember = refMember;
    }

    // 辅助逻辑变量,查询前置条件
    private Map<String, Set<String>> refMemberByCalc = null;
    private Map<String, Set<String>> refMemberByAll = null;

    /**
     * The flag selects one of two independent caches. Each is computed once, so the cube passed in
     * only matters on the first call for that flag.
     */
    @Override
    public Map<String, Set<String>> getRefMemberByCalc(IKDCube cube, boolean hasScope) {
        if(hasScope) {
            if(refMemberByAll == null) {
                refMemberByAll =  OptimizeUtils.getRefMemberByCalc(this, cube, true);
            }
            return refMemberByAll;
        }
        else {
            if(refMemberByCalc == null) {
                refMemberByCalc =  OptimizeUtils.getRefMemberByCalc(this, cube, false);
            }
            return refMemberByCalc;
        }
    }

    protected void setRefMemberByAll(Map<String, Set<String>> refMemberByAll) {
        this.refMemberByAll = refMemberByAll;
    }

    protected Map<String, Set<String>> getRefMemberByAll() {
        return refMemberByAll;
    }

    protected void setRefMemberByCalc(Map<String, Set<String>> refMemberByCalc) {
        this.refMemberByCalc = refMemberByCalc;
    }

    protected Map<String, Set<String>> getRefMemberByCalc() {
        return refMemberByCalc;
    }

    // 视图
    private IKDQueryView view = null;

    @Override
    public void setView(IKDQueryView view) {
        this.view = view;
    }

    @Override
    public IKDQueryView getView() {
        return view;
    }

    /**
     * Calling getRefMember() forces the member map to be built on this request so the clone shares
     * it. The calc maps are passed as they stand, possibly null, and the clone then computes its
     * own. The casts require super.copy to return a KDOlapRequest.
     */
    @Override
    public IKDOlapRequest copy(Set<String> orgMembers) {
        IKDOlapRequest clone = super.copy(orgMembers);

        ((KDOlapRequest)clone).setRefMember(getRefMember());
        ((KDOlapRequest)clone).setRefMemberByCalc(getRefMemberByCalc());
        ((KDOlapRequest)clone).setRefMemberByAll(getRefMemberByAll());

        return clone;
    }

    /**
     * The member map is not carried over here, so this clone builds it from its own queries on
     * first use.
     */
    @Override
    public IKDOlapRequest copy() {
        IKDOlapRequest clone = super.copy();

        ((KDOlapRequest)clone).setRefMemberByCalc(getRefMemberByCalc());
        ((KDOlapRequest)clone).setRefMemberByAll(getRefMemberByAll());
        
        return clone;
    }

}
