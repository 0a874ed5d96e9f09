/*
 * Runs one OLAP data query. It optimizes the parameters, opens a connection, registers business
 * rules as scoped member expressions, then executes one MDX statement per sub-query and collects
 * the non-empty cells. Rules that reference another dataset cause extra connections to be opened;
 * these are linked to the main connection and tracked in a map so that the finally block closes
 * every connection. The order matters: optimization marks dimensions that both rule registration
 * and MDX generation skip. Each stage records a progress entry in the parameter's stats.
 */
package kd.epm.eb.olap.impl.query.kd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.LeafFeature;
import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.MemberScope;
import kd.bos.algo.olap.MetadataAPI;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.impl.ScopeBuilderImpl;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IRelation;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.rule.IKDBizRule;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.execute.dao.FormulaPojo;
import kd.epm.eb.olap.impl.query.kd.mdx.IMdxStrategy;
import kd.epm.eb.olap.impl.query.kd.mdx.MdxStrategy;
import kd.epm.eb.olap.impl.query.kd.mdx.MdxUtils;
import kd.epm.eb.olap.impl.query.kd.param.ParamConfig;
import kd.epm.eb.olap.impl.query.kd.param.ParamManager;
import kd.epm.eb.olap.impl.query.kd.rst.IKDOlapResult;
import kd.epm.eb.olap.impl.query.kd.rst.KDOlapResult;
import kd.epm.eb.olap.impl.query.param.QueryParameter;
import kd.epm.eb.olap.impl.query.queryData.AbstractDataQueryBase;
import kd.epm.eb.olap.impl.utils.OlapUtils;
import kd.epm.eb.olap.impl.utils.OptimizeUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 数据查询线程：按请求构建olap连接，注入业务规则，执行mdx并转换为单元格
 */
public class KDDataQueryThread extends AbstractDataQueryBase {

    public KDDataQueryThread(QueryParameter parameter,
                             IKDCube cube,
                             IKDOlapRequest request,
                             ParamManager paramManager) {
        super(parameter, cube, request, paramManager);
    }

    @NotNull
    @Override
    protected CubeDataResult doQuery() {
        CubeDataResult result = new CubeDataResult();
        // Must run first, because it decides which dimensions calcRule and MdxStrategy skip.
        optimize();
        getParameter().getStats().add("end-optimize.");

        Connection connection = null;
        // Filled by linkDataset and keyed by dataset number. It is declared outside the try so the
        // finally block can close its connections.
        Map<String, Connection> connectionMap = new HashMap<>(4);
        try {
            connection = openConnection();
            getParameter().getStats().add("end-openConnection.");

            // Rules are registered on the connection before any MDX runs, so the queries see the
            // members computed by the rules.
            calcRule(connection, connectionMap);
            getParameter().getStats().add("end-calcRule.");

            String cubeName = ParamConfig.getCubeName(getDatasetParam(null, getCube(), getRequest()));
            IRelation relation = getRequest().getOlapQuery().getRelation();
            // The organizations referenced by the relation are computed once and reused for every
            // sub-query filter; the value is null when there is no relation.
            Set<String> refCurrOrg = relation != null
                    ? relation.getRefCurrOrg(getParameter(), getRequest().getRefMemberByCalc(getCube(), true)) : null;
            IMdxStrategy strategy = getMdxStrategy();
            IKDOlapResult olapResult = getResult();
            Set<String> cellKeys = new HashSet<>();
            for (IKDQuery query : getRequest().getOlapQuery().getQueries()) {
                String mdx = strategy.getMdx(cubeName, query);
                // A null MDX means the strategy found nothing to query for this sub-query, so it
                // is skipped.
                if (mdx == null) {
                    continue;
                }
                // Row filters are built only when the relation actually has relations; otherwise
                // the query runs with a null filter.
                List<String[]>[] filter = relation != null && relation.hasRelation()
                        ? relation.getFilter(refCurrOrg, query, getParamConfig().getCheck().hasOrgDim(),
                        getParameter().getStats()) : null;
                MdxResult rst = connection.executeMdxQuery(mdx, filter);
                // mdx 为 non empty 查询；多个查询返回的同一单元格只保留一个
                for (IKDCell cell : olapResult.transRst(rst)) {
                    // Empty values are dropped. The key set keeps a cell that several sub-queries
                    // return from being added more than once; the first occurrence wins.
                    if (!cell.getValue().isEmpty() && cellKeys.add(cell.getKey())) {
                        result.getCells().add(cell);
                    }
                }
            }
            getParameter().getStats().add("end-executeMdx. size = " + result.getCells().size());
        } catch (StackOverflowError e) {
            getLog().error(e);
            throw new KDBizException(new ErrorCode("EB040100", ResManager.loadResFormat(
                    "业务规则执行存在迭代依赖导致执行错误，请检查报表关联的业务规则,%s",
                    "KDDataQueryThread_1", "epm-eb-olap", new Object[]{getRequest().getOlapQuery().getFormulas()})),
                    new Object[0]);
        } finally {
            // Closes the main connection and every linked connection even when the query fails.
            // closeConnection ignores null and logs close errors instead of throwing, so one
            // failed close does not stop the others.
            closeConnection(connection);
            for (Connection linkConnection : connectionMap.values()) {
                closeConnection(linkConnection);
            }
        }
        return result;
    }

    private void closeConnection(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (OlapException ex) {
            getLog().error("budget-olap-log : ", ex);
        }
    }

    /**
     * 注入业务规则：前置规则（IKDBizRule）及四表规则（RuleDto）
     * 规则右侧引用其他数据集的数据时，为其建立关联连接
     */
    @Override
    protected void calcRule(Connection connection, Map<String, Connection> connectionMap) {
        // There are two kinds of rules: pre-rules (IKDBizRule) and RuleDto formulas. When both
        // lists are null or empty, nothing is registered.
        List<RuleDto> formulas = getRequest().getOlapQuery().getFormulas();
        List<IKDBizRule> prefFormulas = getRequest().getOlapQuery().getPrefFormulas();
        if ((formulas == null || formulas.isEmpty()) && (prefFormulas == null || prefFormulas.isEmpty())) {
            return;
        }
        MetadataAPI api = connection.getMetadataAPI();
        IModelCacheHelper modelCache = getCube().getModelCache();

        // A reused buffer; it is cleared before each member set is written into it.
        StringBuilder mdx = new StringBuilder();
        if (prefFormulas != null) {
            int index = 0;
            for (IKDBizRule rule : prefFormulas) {
                // A FormulaPojo pre-rule receives this query's parameter configuration before its
                // scope and MDX are read.
                if (rule instanceof FormulaPojo) {
                    ((FormulaPojo) rule).setParamConfig(getParamConfig());
                }
                MemberScope scope = rule.getMemberScope();
                if (scope == null) {
                    // 无成员范围时，按规则引用的维度成员构建
                    ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
                    // Builds the scope from the referenced dimensions, skipping optimized
                    // dimensions and dimensions with no members. Each kept dimension adds its
                    // member set under its short number.
                    if (rule.getRefDimension() != null) {
                        for (kd.epm.eb.common.model.Dimension dimension : rule.getRefDimension()) {
                            if (getParamConfig().hasOptimizeDimension(dimension.getNumber())
                                    || dimension.getMembers().isEmpty()) {
                                continue;
                            }
                            mdx.setLength(0);
                            MdxUtils.appendSet(mdx, dimension);
                            scopeBuilder.addExpression(dimension.getShortNumber(), mdx.toString());
                        }
                    }
                    // Generated scopes are named "prefRule0", "prefRule1" and so on. index
                    // advances for every pre-rule, including those that bring their own scope, so
                    // each name reflects the rule's position in the list.
                    scopeBuilder.setName("prefRule" + index);
                    scope = scopeBuilder.build();
                }
                index++;
                // The scope is registered before the expression that refers to it by name.
                api.addMemberSope(scope);
                api.addScopedMemberExpression(rule.getMdxLeft(), scope.getName(), rule.getMdxRight(),
                        rule.getLeafFeature());
            }
        }

        // Only pre-rules were present.
        if (formulas == null) {
            return;
        }
        Long datasetId = getRequest().getOlapQuery().getDatasetId();
        for (RuleDto rule : formulas) {
            // Linking happens before the rule's expression is registered, so references on the
            // right-hand side to other datasets can resolve through the linked connections.
            linkDataset(connection, connectionMap, modelCache, datasetId, rule);

            ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
            if (rule.getLeftMembers() != null) {
                // Left-hand members narrow the rule's scope for each dimension.
                for (Map.Entry<String, Set<String>> entry : rule.getLeftMembers().entrySet()) {
                    // 科目在规则左侧中，优化掉的维度不在连接中
                    if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())
                            || getParamConfig().hasOptimizeDimension(entry.getKey())
                            || entry.getValue() == null || entry.getValue().isEmpty()) {
                        continue;
                    }
                    Dimension dimension = modelCache.getDimension(entry.getKey());
                    // Member references use the short number returned by handlerDimShortNum, while
                    // the scope expression is keyed by the raw short number.
                    String dimShortNum = OlapUtils.handlerDimShortNum(dimension.getShortNumber());
                    mdx.setLength(0);
                    mdx.append('{');
                    for (String number : entry.getValue()) {
                        MdxUtils.appendMember(mdx, dimShortNum, number);
                    }
                    // The value set was checked to be non-empty above, so at least one member was
                    // appended before the last character is trimmed and the brace is closed.
                    mdx.setLength(mdx.length() - 1);
                    mdx.append('}');
                    scopeBuilder.addExpression(dimension.getShortNumber(), mdx.toString());
                }
            }
            // The scope is named after the rule number, and the expression refers to it by that
            // name.
            scopeBuilder.setName(rule.getNumber());
            MemberScope scope = scopeBuilder.build();
            api.addMemberSope(scope);
            // A rule without a leaf feature applies to ALL.
            LeafFeature leafFeature = rule.getLeafFeature() != null ? rule.getLeafFeature() : LeafFeature.ALL;
            api.addScopedMemberExpression(rule.getMdxLeft(), scope.getName(), rule.getMdxRight(), leafFeature);
        }
    }

    /**
     * 规则右侧引用的科目不在当前数据集时，打开该数据集的连接并关联到主连接
     */
    private void linkDataset(Connection connection, Map<String, Connection> connectionMap,
                             IModelCacheHelper modelCache, Long datasetId, RuleDto rule) {
        // Only the right-hand side of a rule can cause another dataset to be linked.
        if (rule.getRightMembers() == null) {
            return;
        }
        for (Map<String, Set<String>> itemScope : rule.getRightMembers().values()) {
            Set<String> accounts = itemScope.get(SysDimensionEnum.Account.getNumber());
            if (accounts == null || accounts.isEmpty()) {
                continue;
            }
            // Only the first account of each right-hand item decides the dataset. If that account
            // belongs to the current dataset, the item is skipped even when other accounts in it
            // belong elsewhere.
            Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), accounts.iterator().next());
            if (account == null || account.getDatasetId() == null || account.getDatasetId().equals(datasetId)) {
                continue;
            }
            String dataSetNumber = modelCache.getDataSetNumberByDataSet(account.getDatasetId());
            // At most one connection is opened per dataset number; later items for the same
            // dataset reuse the existing link.
            if (dataSetNumber == null || connectionMap.containsKey(dataSetNumber)) {
                continue;
            }
            Connection linkConnection = openConnection(account.getDatasetId());
            // The dataset number serves both as the connection id and as the link name on the main
            // connection.
            linkConnection.setId(dataSetNumber);
            connectionMap.put(dataSetNumber, linkConnection);
            connection.addLink(linkConnection.getId(), linkConnection);
        }
    }

    @Override
    protected IMdxStrategy getMdxStrategy() {
        return new MdxStrategy(getParamConfig(), getRequest().getOlapQuery().getRelation());
    }

    @Override
    protected IKDOlapResult getResult() {
        return new KDOlapResult(getParamConfig(), getRequest());
    }

    /**
     * 查询优化：只有一个明细成员（或未被公式引用的根成员）的维度不参与连接，取其默认成员
     */
    @Override
    protected void optimize() {
        OptimizeUtils.get().optimizeParam(getParameter(), getRequest(), getParamConfig(), getCube());
    }
}
