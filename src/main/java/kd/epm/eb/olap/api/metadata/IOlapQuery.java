/*
 * A query over one base context. It holds a list of query areas addressable by id, business rule
 * ids, formulas and preferred formulas, a modifier id and an optional dimension relation. There
 * are three copy variants: a full copy, one limiting organisation members to a set, and one
 * limiting each dimension's members to a given list.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.Member;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.rule.IKDBizRule;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 查询：查询区域、规则和关系
 */
public interface IOlapQuery extends IOlapBase {

	List<IKDQuery> getQueries();

	void setQueries(List<IKDQuery> queries);

	void addQuery(IKDQuery query);

	IKDQuery getQuery(String queryId);

	void clearQuery();

	void removeQuery(Collection<IKDQuery> queries);

	Set<Long> getBizRuleIds();

	void setBizRuleIds(Set<Long> bizRuleIds);

	void setFormulas(List<RuleDto> formulas);

	List<RuleDto> getFormulas();

	void setPrefFormulas(List<IKDBizRule> prefFormulas);

	List<IKDBizRule> getPrefFormulas();

	Long getModifierId();

	void setModifierId(Long modifierId);

	void setRelation(IRelation relation);

	IRelation getRelation();

	@Override
	IOlapQuery copy();

	/**
	 * 复制，组织成员限制在参数范围内
	 */
	IOlapQuery copy(Set<String> orgMembers);

	/**
	 * 复制，维度成员限制在参数范围内
	 */
	IOlapQuery copy(Map<String, List<Member>> refMember);
}
