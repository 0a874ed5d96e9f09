/*
 * Describes a read against an OLAP business model: a list of IKDQuery objects over the dimension
 * metadata of OlapBase, plus business rule ids, formula lists and a relation built lazily from the
 * model cache helper. Queries are exposed read-only and changed through add, remove and clear.
 * check() accepts only a non-empty query set in which every dimension has members. Each copy
 * method builds a new OlapQuery with its own view map and copied or re-scoped queries, while rule
 * ids, formula lists and the relation are shared by reference.
 */
package kd.epm.eb.olap.impl.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.metadata.IRelation;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.rule.IKDBizRule;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class OlapQuery extends OlapBase implements IOlapQuery, Serializable {

    private static final long serialVersionUID = 9179826927121631458L;

    public OlapQuery() {
    }

    public OlapQuery(Long busModelId, Long datasetId, String[] useDimension, Map<String, Dimension> dimensionMap) {
        super(busModelId, datasetId, useDimension, dimensionMap);
    }

    private List<IKDQuery> queries = new LinkedList<>();

    @Override
    public List<IKDQuery> getQueries() {
        // Read-only view of the live list; it reflects later additions and removals.
        return Collections.unmodifiableList(queries);
    }

    @Override
    public void setQueries(List<IKDQuery> queries) {
        // Null is ignored. Otherwise the old list is emptied, which also empties any view returned
        // earlier by getQueries, and the given list is then used by reference.
        if (queries ==null){
            return;
        }
        this.queries.clear();
        this.queries = queries;
    }

    @Override
    public void addQuery(IKDQuery query) {
        if (query != null) {
            queries.add(query);
        }
    }

    @Override
    public IKDQuery getQuery(String queryId) {
        // First query whose id equals queryId under Objects.equals, or null if none matches.
        Optional<IKDQuery> first = queries.stream().filter(query -> Objects.equals(queryId, query.getId())).findFirst();
        return first.orElse(null);
    }

    @Override
    public void clearQuery() {
        queries.clear();
    }

    @Override
    public void removeQuery(Collection<IKDQuery> queries) {
        if (queries != null) {
            for (IKDQuery query : queries) {
                // Removes only the first equal occurrence of each given query.
                this.queries.remove(query);
            }
        }
    }

    private Set<Long> bizRuleIds = new LinkedHashSet<>();

    @Override
    public Set<Long> getBizRuleIds() {
        return bizRuleIds;
    }

    @Override
    public void setBizRuleIds(Set<Long> bizRuleIds) {
        this.bizRuleIds = bizRuleIds;
    }

    private List<RuleDto> formulas = new LinkedList<>();
    @Override
    public void setFormulas(List<RuleDto> formulas)
    {
        this.formulas = formulas;
    }

    @Override
    public List<RuleDto> getFormulas()
    {
        return this.formulas;
    }

    private List<IKDBizRule> prefFormulas = new ArrayList<>();

    private Long modifierId;

    @Override
    public void setPrefFormulas(List<IKDBizRule> prefFormulas)
    {
        this.prefFormulas = prefFormulas;
    }

    @Override
    public List<IKDBizRule> getPrefFormulas()
    {
        return this.prefFormulas;
    }

    @Override
    public Long getModifierId() {
        return modifierId;
    }

    @Override
    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    private IRelation relation = null;

    @Override
    public void setRelation(IRelation relation) {
        this.relation = relation;
    }

    @Override
    public IRelation getRelation() {
        // Created once through createRelation and then cached; subclasses can override
        // createRelation.
        if (relation == null) {
            relation = createRelation();
        }
        return relation;
    }

    protected IRelation createRelation() {
        return new Relation(getModelCacheHelper());
    }

    @Override
    public IOlapQuery copy(Set<String> orgMembers) {

        // The view map is copied, but the rule id set and formula lists are shared with this
        // query. Each query is copied against orgMembers, and queries whose copy comes back null
        // are left out.
        IOlapQuery clone = new OlapQuery(getBusModelId(), getDatasetId(), getUseDimension(), getDimensionMap());
        clone.setViews(new HashMap<>(getViews()));
        clone.setBizRuleIds(getBizRuleIds());
        clone.setFormulas(getFormulas());
        clone.setPrefFormulas(getPrefFormulas());
        clone.setBusModelId(getBusModelId());
        final int in = queries.size();
        for (int i = 0; i < in ; i++) {
            IKDQuery query = queries.get(i);
            IKDQuery tmpQuery = query.copy(orgMembers);
            if (tmpQuery != null)
                clone.addQuery(tmpQuery);
        }
        clone.setRelation(this.getRelation());
        return clone;
    }

    @Override
    public IOlapQuery copy(Map<String, List<Member>> refMember) {
        // An empty map yields no copy at all.
        if (refMember.isEmpty()) {
            return null;
        }
        IOlapQuery clone = new OlapQuery(getBusModelId(), getDatasetId(), getUseDimension(), getDimensionMap());
        clone.setViews(new HashMap<>(getViews()));
        clone.setBizRuleIds(getBizRuleIds());
        clone.setFormulas(getFormulas());
        clone.setPrefFormulas(getPrefFormulas());
        clone.setBusModelId(getBusModelId());
        final int in = queries.size();
        for (int i = 0; i < in ; i++) {
            IKDQuery query = queries.get(i);
            // addQuery drops a null result, so a query whose copy returns null is skipped here
            // too.
            clone.addQuery(query.copy(refMember));
        }
        clone.setRelation(this.getRelation());
        return clone;
    }

    @Override
    public String[] getUseDimension() {
        return super.getUseDimension();
    }

    @Override
    public boolean check() {
        boolean re = super.check();
        if (re) {
            List<IKDQuery> queries = getQueries();
            if (queries.isEmpty()) {
                return false;
            } else {
                for (IKDQuery query : queries) {
                    // A single query dimension with an empty member collection makes the whole
                    // query invalid.
                    for (kd.epm.eb.common.model.Dimension dimension : query.getDimension()) {
                        if (dimension.getMembers().isEmpty()) {
                            return false;
                        }
                    }
                }
            }
        }
        return re;
    }

    @Override
    public IOlapQuery copy() {
        // The query list goes into a new ArrayList, so adding or removing queries on the clone
        // leaves this one alone, though the IKDQuery objects are shared; the modifier id is not
        // copied.
        IOlapQuery clone = new OlapQuery();
        clone.setBusModelId(getBusModelId());
        clone.setDatasetId(getDatasetId());
        clone.setUseDimension(getUseDimension());
        clone.setDimensionMap(getDimensionMap());
        clone.setViews(new HashMap<>(getViews()));
        clone.setQueries(new ArrayList<>(queries));
        clone.setBizRuleIds(getBizRuleIds());
        clone.setFormulas(getFormulas());
        clone.setPrefFormulas(getPrefFormulas());
        clone.setRelation(getRelation());
        return clone;
    }
}
