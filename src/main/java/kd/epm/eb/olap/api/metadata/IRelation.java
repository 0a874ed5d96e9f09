/*
 * A dimension combination relation loaded by id. It reports which dimensions take part overall, in
 * rows and in columns, builds per-query filters from the current organisations, and can derive
 * those organisations from query parameters and calculated members.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

/**
 * 维度组合关系
 */
public interface IRelation {

	void loadRelation(Long relationId, LogStats stats);

	boolean hasRelation();

	Set<String> getRelDims();

	Set<String> getRowDims();

	Set<String> getColDims();

	List<String[]>[] getFilter(Set<String> refCurrOrg, IKDQuery query, boolean hasOrgUnit, LogStats stats);

	boolean hasOrgRelation();

	Set<String> getOrgRelation();

	Set<String> getRefCurrOrg(QueryParameter parameter, Map<String, Set<String>> refMemberByCalc);
}
