/*
 * Serves as the entry point for reading, calculating and saving budget cube cells. The query
 * methods check that every dimension of the dataset has members. They then open a reader on
 * BgmdShrekDao and turn each row into a BGCell. algoCalc builds member ranges for the main cube
 * and for each linked cube, and derives fixed members from them. It converts rules into MDX left
 * and right parts, opens one engine connection per cube and links them to the main one. It
 * registers one scoped expression per rule plus the data-lock exclusions, runs a single MDX query
 * and closes every connection. saveList keeps only leaf cells and writes them through a writer
 * that checks data locks. Several steps change the request's member map in place, removing empty
 * strings and replacing the metric set.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.MemberScope;
import kd.bos.algo.olap.MetadataAPI;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.impl.DimensionImpl;
import kd.bos.algo.olap.impl.MemberImpl;
import kd.bos.algo.olap.impl.MetadataAPIImpl;
import kd.bos.algo.olap.impl.ScopeBuilderImpl;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCalcContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.calc.AlgoConnection;
import kd.epm.eb.olap.impl.calc.AlgoMdxEngine;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.utils.OlapUtils;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance fields; every call works only on its request and on the model cache looked up
 * from the request's model id.
 */
public class OlapManager {

	private static final Log log = LogFactory.getLog(OlapManager.class);

	/**
	 * Holder idiom: the instance is created when the JVM initialises this nested class on the
	 * first getInstance call, and the JVM runs that initialisation once.
	 */
	private static class InnerClass {
		private static OlapManager instance = new OlapManager();
	}

	public static OlapManager getInstance() {
		return InnerClass.instance;
	}

	/**
	 * Private so that getInstance is the only way to obtain the object.
	 */
	private OlapManager() {
	}

	/**
	 * Reads with dynamic calculation on, because queryReader(request) passes false. selectDims is
	 * computed here with the same rule queryReader uses, so the column list given to BGCells.of
	 * matches the reader's columns.
	 */
	public List<BGCell> queryList(QueryRequest request) {

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		List<String> selectDims = getSelectDims(request, modelCache);
		List<BGCell> datas = Lists.newArrayList();
		try (BgmdOlapReader reader = queryReader(request)) {

			while (reader.hasNext()) {
				Object[] row = reader.next();
				// 维度信息有效性校验，如果有问题，则不纳入返回清单
				if (row[0] == null) {
					continue;
				}
				BGCell cell = BGCells.of(row, selectDims);
				datas.add(cell);

			}
		}

		return datas;
	}

	//查询的数据可能包含不用的维度
	public List<BGCell> queryDistinctList(QueryRequest request) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		//传入的维度成员必须包含实际维度信息，不用的维度可以选择删除
		checkDimension(request.getMemberInfo(),modelCache.getDimensionList(request.getDatasetId()));
		// The cube number is derived only from the dataset id; the model object comes from the
		// cache.
		String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
		List<String> selectDims = getSelectDims(request, modelCache);
		List<BGCell> datas = Lists.newArrayList();
		try (BgmdOlapReader reader = BgmdShrekDao.getInstance().readDistinct(modelCache.getModelobj(),cubeNumber,request.getMemberInfo(), selectDims)) {
			while (reader.hasNext()) {
				Object[] row = reader.next();
				BGCell cell = BGCells.ofDistinct(row, selectDims);
				datas.add(cell);
			}
		}
		return datas;
	}

	/**
	 * Passes true, so rows come from readLeaf instead of read.
	 */
	public List<BGCell> queryLeafList(QueryRequest request) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		List<String> selectDims = getSelectDims(request, modelCache);
		List<BGCell> datas = Lists.newArrayList();
		try (BgmdOlapReader reader = queryReader(request, true)) {

			while (reader.hasNext()) {
				Object[] row = reader.next();
				// 维度信息有效性校验，如果有问题，则不纳入返回清单
				if (row[0] == null) {
					continue;
				}
				BGCell cell = BGCells.of(row, selectDims);
				datas.add(cell);

			}
		}

		return datas;
	}

	/**
	 * 如果MDX计算，则会生成计算维度数据
	 */
	public BgmdOlapReader queryReader(QueryRequest request) {

		return this.queryReader(request, false);
	}

	/**
	 * Returns an open reader that the caller must close; the list methods here do so with
	 * try-with-resources. A missing or empty member set for any dataset dimension throws
	 * KDBizException before the cube is touched.
	 */
	public BgmdOlapReader queryReader(QueryRequest request, boolean ignoreDynamicCalc) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		checkDimension(request.getMemberInfo(),modelCache.getDimensionList(request.getDatasetId()));
		String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
		List<String> selectDims = getSelectDims(request, modelCache);

		if (ignoreDynamicCalc) {
			return BgmdShrekDao.getInstance().readLeaf(modelCache.getModelobj(), cubeNumber, request.getMemberInfo(), selectDims);
		}else{
			return BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber, request.getMemberInfo(), selectDims);
		}
	}

	public List<BGCell> algoCalc(AlgoCalcRequest request) {

		List<RuleDto> ruleDtoList = request.getRules();
		// 规则列表为空则不计算，直接查询原始值
		if (CollectionUtils.isEmpty(ruleDtoList) && !request.getOptions().getUseAnalysis()) {
			log.warn("规则为空，不计算,直接查原始数");
			QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
			return this.queryList(req);
		}
		// 规则去重
		Map<String, RuleDto> ruleDtoMap = Maps.newHashMapWithExpectedSize(ruleDtoList.size());
		for (RuleDto ruleDto : ruleDtoList) {
			ruleDtoMap.put(ruleDto.getNumber(), ruleDto);
		}
		ruleDtoList = Lists.newArrayList(ruleDtoMap.values());
		// Written back so that setConnectionMember and convertRule, which read request.getRules(),
		// see only the deduplicated list.
		request.setRules(ruleDtoList);
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(request.getDatasetId());
		// The dataset's views are used only when the caller supplied no view map; the same map
		// feeds both the connections and the rule conversion.
		if (request.getViewMap() == null) {
			request.setViewMap(modelCache.getViewsByDataSet(dataSet.getId()));
		}
		Map<String, Set<String>> queryInfo = request.getMemberInfo();
		// 净化度量值类型
		Set<String> metricNumbers = queryInfo.get(SysDimensionEnum.Metric.getNumber());
		Dimension metricDimension = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
		// Keeps only metrics whose data type is numeric, and puts the result back into the
		// request's own member map. Scopes, fix members and the final MDX query therefore never
		// see the other metrics. If none remain and the metric dimension belongs to the dataset,
		// the checkDimension call below throws.
		Set<String> filterSet = metricNumbers.stream()
				.filter(metricNumber -> MetricDataTypeEnum.isNumber(metricDimension.getMember(metricNumber).getDatatype()))
				.collect(Collectors.toSet());
		queryInfo.put(SysDimensionEnum.Metric.getNumber(), filterSet);

		// Runs after metric filtering, so an emptied metric set is caught here.
		checkDimension(queryInfo,modelCache.getDimensionList(request.getDatasetId()));
		// 主cube平铺范围
		Map<String, Set<String>> mainMemberMap = Maps.newHashMap();
		// 关联cube平铺范围
		Map<Long, Map<String, Set<String>>> rightCubeMap = Maps.newHashMap();
		// 报表的维度有可能是分析维度，分析维度需要转换为底层，key：分析维度number , value : map(key = 分析成员， value: 底层成员)
		Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf = Maps.newHashMap();
		// Fills the three maps declared above. The main cube starts from copies of the query
		// ranges, and each linked cube gets its own dimension-to-members map keyed by dataset id.
		this.setConnectionMember(request, mainMemberMap, rightCubeMap, noLeafMemberNeedToLeaf, modelCache,
				request.getOptions());
		Map<String, Set<String>> refPropMap = getRefProp(ruleDtoList);
		List<String> funRefDim = getFunRefDim(ruleDtoList);
		List<String> ignoreDim = getIgnoreDim(ruleDtoList);

		// 当前算法重构的维度编码
		String calcDimNumber = AlgoCalcUtils.genCalcDimNumber(modelCache, ruleDtoList);
		// Unions every linked cube's range per dimension. The result is handed to the main cube's
		// genFixMembers together with mainMemberMap.
		Map<String, Set<String>> otherCubeAllMembers = new HashMap<>(16);
		for (Entry<Long, Map<String, Set<String>>> entry : rightCubeMap.entrySet()) {
			Map<String, Set<String>> value = entry.getValue();
			for (Entry<String, Set<String>> entry2 : value.entrySet()) {
				otherCubeAllMembers.computeIfAbsent(entry2.getKey(), v -> new HashSet<>(16)).addAll(entry2.getValue());
			}
		}

		// 主cube平铺成员生成锁定值map , 底层cube按照自己计算
		List<FixMember> fixMembers = AlgoCalcUtils.genFixMembers(calcDimNumber, mainMemberMap, otherCubeAllMembers,
				refPropMap, funRefDim);
		// 主cube平铺范围删除锁定值
		Set<String> fixDimension = fixMembers.stream().map(FixMember::getDimNumber).collect(Collectors.toSet());
		// Fixed dimensions are dropped from the main range before the connection opens.
		// fixDimension keeps their numbers so that rule scopes and the default scope skip them
		// too.
		fixMembers.forEach(fixMember -> mainMemberMap.remove(fixMember.getDimNumber()));

		// 获取关联cube锁定值
		Map<Long, Set<String>> otherCubeFixDimension = new HashMap<>(16);
		Map<Long, List<FixMember>> otherCubeFixMembers = new HashMap<>(16);
		// rightMemberMap is the map stored inside rightCubeMap, so the removals here already
		// shrink what the connection loop below reads.
		for (Entry<Long, Map<String, Set<String>>> entry : rightCubeMap.entrySet()) {
			Long rDatasetId = entry.getKey();
			Map<String, Set<String>> rightMemberMap = entry.getValue();
			// 每个底层cube按照自己的rightMemberMap单独生成自己的fixMember
			List<FixMember> rFixMembers = AlgoCalcUtils.genFixMembers(calcDimNumber, rightMemberMap, refPropMap,
					ignoreDim);
			// 删除已经锁定的维度
			rFixMembers.forEach(fixMember -> rightMemberMap.remove(fixMember.getDimNumber()));
			otherCubeFixMembers.put(rDatasetId, rFixMembers);
			otherCubeFixDimension.put(rDatasetId,
					rFixMembers.stream().map(FixMember::getDimNumber).collect(Collectors.toSet()));
		}

		// Must run after both fix sets exist, because the Environment built in convertRule carries
		// fixDimension and otherCubeFixDimension.
		List<RuleCalcContext> convertRules = convertRule(request, calcDimNumber, fixDimension, otherCubeFixDimension,
				modelCache);

		// Every connection opened is collected here, so the finally block closes all of them even
		// when a later open or the query fails.
		List<Connection> connectionList = Lists.newArrayListWithExpectedSize(16);
		AlgoConnection mainAlgoConn;
		try{
			// The main connection gets null where linked connections get mainAlgoConn, which ties
			// each linked cube to the main one.
			mainAlgoConn = AlgoMdxEngine.getInstance().openConnection(modelCache, dataSet, request.getViewMap(),
					mainMemberMap, noLeafMemberNeedToLeaf, null, fixMembers, refPropMap, funRefDim, ignoreDim,
					request.getOptions());
			Connection mainConn = mainAlgoConn.getConnection();
			connectionList.add(mainConn);
			for (Entry<Long, Map<String, Set<String>>> entry : rightCubeMap.entrySet()) {
				Long rDatasetId = entry.getKey();
				Dataset rDataSet = DatasetServiceHelper.getInstance().getDataSet(rDatasetId);
				Map<String, Set<String>> rightMemberMap = entry.getValue();
				List<FixMember> rFixMembers = otherCubeFixMembers.get(rDatasetId);
				// 删除已经锁定的维度

				rFixMembers.forEach(fixMember -> rightMemberMap.remove(fixMember.getDimNumber()));
				AlgoConnection rConn = AlgoMdxEngine.getInstance().openConnection(modelCache, rDataSet,
						request.getViewMap(), rightMemberMap, noLeafMemberNeedToLeaf, mainAlgoConn, rFixMembers,
						refPropMap, funRefDim, ignoreDim, request.getOptions());
				// Registered on the main connection under its own id, so MDX run on the main
				// connection can reach the linked cube.
				mainConn.addLink(rConn.getConnection().getId(), rConn.getConnection());
				connectionList.add(rConn.getConnection());
			}

			// Computed once. It drives both the leaf-feature promotion below and whether data-lock
			// exclusions are applied.
			boolean fixMemberHasNotLeaf = AlgoCalcUtils.fixMemberHasNotLeaf(fixMembers, request.getViewMap(), modelCache);
			MetadataAPI api = mainConn.getMetadataAPI();
			MemberScope defaultMemberScope = null;
			// Each converted rule gets its own scope, named by its context number. Rules whose
			// scope has no expressions share one default scope, which is created and registered on
			// first need.
			for (RuleCalcContext rule : convertRules) {
				MemberScope memberScope = getMemberScope(modelCache, fixDimension, request.getMemberInfo(),
						calcDimNumber, rule);
				// 业务规则的标识是在yigo中计算，有可能在这个新建的MDX中计算也是叶子特征
				kd.bos.algo.olap.LeafFeature leafFeature = rule.getRuleDto().getLeafFeature();
				// For example, a rule marked NOTLEAF, with at least one fixed member that is not a
				// leaf, is evaluated with LeafFeature.ALL instead of the rule's own feature.
				if (rule.getRuleDto().getNewLeafFeature() == LeafFeature.NOTLEAF && fixMemberHasNotLeaf) {
					leafFeature = kd.bos.algo.olap.LeafFeature.ALL;
				}
				if (CollectionUtils.isEmpty(memberScope.getMemberExpressions())) {
					// member-list 不能为null，没有其他的维度，使用默认
					if (defaultMemberScope == null) {
						defaultMemberScope = genDefaultMemberScope(modelCache, request.getMemberInfo(), fixDimension,
								calcDimNumber);
						api.addMemberSope(defaultMemberScope);
					}
					String mdxRight = rule.getMdxRight();
					api.addScopedMemberExpression(rule.getMdxLeft(), defaultMemberScope.getName(), mdxRight, leafFeature);
				} else {
					api.addMemberSope(memberScope);
					String mdxRight = rule.getMdxRight();
					api.addScopedMemberExpression(rule.getMdxLeft(), memberScope.getName(), mdxRight, leafFeature);
				}

			}
			// Lock exclusions are skipped when any fixed member is not a leaf; otherwise they are
			// set on the main connection's metadata before the query.
			if(!fixMemberHasNotLeaf) {
				// 放入数据锁自定义公式数据， 作废控制
				putInDataLock(request, modelCache, mainConn, fixMembers);
			}


			Long datasetId = request.getDatasetId();
			String mdxCubeName = modelCache.getDataSetNumberByDataSet(datasetId);
			// 这里使用带计算范围的请求，而不是全部数据
			String mdxSql = AlgoCalcUtils.genMdxQuerySql(modelCache, mdxCubeName, queryInfo, fixMembers);
			try {
				// The result is mapped back into cells using the fixed members and the dataset's
				// dimension list, so fixed dimensions are filled in on every cell.
				MdxResult mdxResult = AlgoMdxEngine.getInstance().executeMdxQuery(mainConn, mdxSql, null);
				return BGCells.of(mdxResult, fixMembers,modelCache.getDimensionList(datasetId));
			} catch (StackOverflowError e) {
				log.error(e);
				Set<String> ruleNumbers = convertRules.stream().map(v -> v.getRuleDto().getNumber()).collect(Collectors.toSet());
				throw new KDBizException(new ErrorCode("EB040100",ResManager.loadResFormat(
						"业务规则执行存在迭代依赖导致执行错误，请检查报表关联的业务规则,%s",
						"KDDataQueryThread_1", "epm-eb-olap", new Object[]{ruleNumbers})), new Object[0]);
			} catch (Exception e){
				modelCache.logModelVersion();
				logConnectionList(connectionList);
				throw e;
			}
		}finally {
			// Close failures are only logged, so one failing close neither stops the others nor
			// replaces the exception already in flight.
			for (Connection connection : connectionList) {
				try{
					if(connection!=null){
						connection.close();
					}
				}catch (OlapException ex){
					log.error("budget-olap-log : ", ex);
				}
			}
		}
	}

	/**
	 * Writes one error-level line per connection: its id, then for each dimension the unique names
	 * of the default hierarchy's members, followed by the real members in order-key order. The
	 * builder is reset for each connection.
	 */
	private void logConnectionList(List<Connection> connectionList) {
		if(connectionList!=null){
			StringBuilder sb = new StringBuilder();
			for (Connection connection : connectionList) {
				sb.setLength(0);
				sb.append("cubeStructure：number（").append(connection.getId()).append("),structure-----");
				Cube cube =connection.getSchemaReader().getCube();
				kd.bos.algo.olap.Dimension[] dimensions = cube.getDimensions( true);
				for (kd.bos.algo.olap.Dimension dimension : dimensions) {
					sb.append("dimNum:").append(dimension.getName());
					sb.append(",mems:");
					Map<Integer, Member> realMemberMap = ((DimensionImpl) dimension).getRealMapOrderToMember();
					Hierarchy defaultHierarchy = dimension.getDefaultHierarchy();
					IMemberList members = defaultHierarchy.getMembers();
					Iterator iterator = members.iterator();

					while (iterator.hasNext()){
						MemberImpl next = (MemberImpl) iterator.next();
						appendMembers(sb, next);
					}
					sb.append("realMember:");
					for (Map.Entry<Integer, Member> entry : realMemberMap.entrySet()) {
						appendMembers(sb, (MemberImpl) entry.getValue());
					}
				}
				log.error("budget-olap-log : " + sb.toString());
			}
		}
	}


	private void appendMembers(StringBuilder sb, MemberImpl next) {
		sb.append(next.getUniqueName()).append(",");
	}

	/**
	 * Returns the dimensions whose members, unioned over the main map and every linked cube map,
	 * number more than one. For example, Entity {E1} in main and {E2} in a linked cube gives
	 * Entity; {E1} in both does not.
	 */
	private Set<String> getMultyMemberDim(Map<String, Set<String>> mainMemberMap,
			Map<Long, Map<String, Set<String>>> rightCubeMap) {
		Set<String> indexSet = new HashSet<String>(mainMemberMap.keySet());
		for (Entry<Long, Map<String, Set<String>>> longMapEntry : rightCubeMap.entrySet()) {
			Map<String, Set<String>> value = longMapEntry.getValue();
			indexSet.addAll(value.keySet());
		}

		List<Map<String, Set<String>>> values = Lists.newLinkedList();
		values.add(mainMemberMap);
		values.addAll(rightCubeMap.values());
		Set<String> hasCollectMember = Sets.newHashSet();
		for (String index : indexSet) {
			Set<String> members = Sets.newHashSet();
			for (Map<String, Set<String>> value : values) {
				Set<String> strings = value.get(index);
				if (strings != null) {
					members.addAll(strings);
				}
			}
			if (members.size() > 1) {
				hasCollectMember.add(index);
			}
		}
		return hasCollectMember;
	}

	/**
	 * Merges dimRefProp across all rules into one map, taking the union of property sets per
	 * dimension. Rules with a null or empty map add nothing.
	 */
	private Map<String, Set<String>> getRefProp(List<RuleDto> convertRules) {
		Map<String, Set<String>> allDimRefProp = Maps.newHashMapWithExpectedSize(1);
		for (RuleDto rule : convertRules) {
			Map<String, Set<String>> dimRefProp = rule.getDimRefProp();
			if (MapUtils.isNotEmpty(dimRefProp)) {
				for (Entry<String, Set<String>> entry : dimRefProp.entrySet()) {
					allDimRefProp.computeIfAbsent(entry.getKey(), v -> new HashSet<>(1)).addAll(entry.getValue());
				}
			}
		}
		return allDimRefProp;
	}

	/**
	 * Concatenates the function-referenced dimensions of every right item of every rule.
	 * Duplicates are kept because the result is a list.
	 */
	private List<String> getFunRefDim(List<RuleDto> rules) {
		List<String> funRefDimList = Lists.newArrayListWithExpectedSize(1);
		for (RuleDto convertRule : rules) {
			for (RuleRightItemDto ruleRightItemDto : convertRule.getRuleRightItemDto()) {
				List<String> skipDimList = ruleRightItemDto.getFunctionRefDimList();
				if (CollectionUtils.isNotEmpty(skipDimList)) {
					funRefDimList.addAll(skipDimList);
				}
			}
		}
		return funRefDimList;
	}

	/**
	 * Same collection as getFunRefDim, but from each right item's skip-dimension list.
	 */
	private List<String> getIgnoreDim(List<RuleDto> convertRules) {
		List<String> ignoreDimList = Lists.newArrayListWithExpectedSize(1);
		for (RuleDto convertRule : convertRules) {
			for (RuleRightItemDto ruleRightItemDto : convertRule.getRuleRightItemDto()) {
				List<String> skipDimList = ruleRightItemDto.getSkipDimList();
				if (CollectionUtils.isNotEmpty(skipDimList)) {
					ignoreDimList.addAll(skipDimList);
				}
			}
		}
		return ignoreDimList;

	}

	/**
	 * Works out which combinations of the five lock dimensions are locked. It registers those
	 * combinations, limited to the non-fixed dimensions, as excluded from calculation on the
	 * connection's metadata.
	 */
	private void putInDataLock(AlgoCalcRequest request, IModelCacheHelper modelCache, Connection olapConn,
			List<FixMember> fixMembers) {
		IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelCache,
				request.getDatasetId());

		// With no locks the metadata is left untouched.
		if (dataLockCache.isEmpty()) {
			return;
		}
		
		// Collectors.toMap throws if two fixed members share a dimension number.
		Map<String, FixMember> fixMemberMap = fixMembers.stream()
				.collect(Collectors.toMap(FixMember::getDimNumber, v -> v));
		
		// The list order sets the positions 0 to 4 in the members array passed to isDataLock:
		// period, version, data type, audit trail, entity.
		List<String> disableCalcDimMembers = Lists.newArrayList(SysDimensionEnum.BudgetPeriod.getShortNumber(),
				SysDimensionEnum.Version.getShortNumber(), SysDimensionEnum.DataType.getShortNumber(),
				SysDimensionEnum.AuditTrail.getShortNumber(), SysDimensionEnum.Entity.getShortNumber());
		// 锁定值存放于dataLockCache，使用该顺序便于获取

		// 锁定值获取
		List<String> realDisableCalcDimMembers = new ArrayList<>(16);

		// 维度编码与dataLockCache中位置的映射
		Map<String, Integer> dimNumberToIndex = new HashMap<>();

		// 校验数据锁的维度模板
		Map<String, Set<String>> checkDataLockMap = new HashMap<>(16);
		// A fixed dimension contributes only its fixed member. Any other dimension is recorded
		// with its position and contributes every leaf member that the cube schema holds for it.
		for (int i = 0; i < disableCalcDimMembers.size(); i++) {
			String dimShortNumber = disableCalcDimMembers.get(i);
			SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByShortNumber(dimShortNumber);
			// An unknown short number ends the method before anything is set on the metadata.
			if(null==dimensionEnum) {
			    return;
            }
			// 锁定值在关联cube中保证唯一性
			LinkedHashSet<String> memberNumbers = new LinkedHashSet<>();

			if (fixMemberMap.containsKey(dimensionEnum.getNumber())) {
				// 获取锁定值
				FixMember fixMember = fixMemberMap.get(dimensionEnum.getNumber());
				memberNumbers.add(fixMember.getMemberNumber());
			} else {
				realDisableCalcDimMembers.add(dimShortNumber);
				dimNumberToIndex.put(dimShortNumber, i);
				DimensionImpl dimension = (DimensionImpl) olapConn.getSchemaReader().getCube().getDimension(dimShortNumber);

				Iterator<Member> iterator = dimension.leafMemberIterator();
				while (iterator.hasNext()) {
					Member member = iterator.next();
					String memberNumber = member.getName();
					memberNumbers.add(memberNumber);
				}
			}

			checkDataLockMap.put(dimShortNumber, memberNumbers);
		}
		// members is one array reused for every combination, so a locked row must be copied out.
		// The number of isDataLock calls equals the product of the five set sizes.
		LinkedList<String[]> disableCalcMembers = new LinkedList<>();
		String[] members = new String[5];
		// Reaching this point means all five dimensions were put in the map, so this test always
		// passes.
		if (MapUtils.isNotEmpty(checkDataLockMap)) {
			// 维度的顺序
			String bpShortNumber = SysDimensionEnum.BudgetPeriod.getShortNumber();
			String versionShortNumber = SysDimensionEnum.Version.getShortNumber();
			String dtShortNumber = SysDimensionEnum.DataType.getShortNumber();
			String atShortNumber = SysDimensionEnum.AuditTrail.getShortNumber();
			String entityShortNumber = SysDimensionEnum.Entity.getShortNumber();
			// 维度的成员
			Set<String> bpNumbers = checkDataLockMap.get(bpShortNumber);
			Set<String> versionNumbers = checkDataLockMap.get(versionShortNumber);
			Set<String> dataTypeNumbers = checkDataLockMap.get(dtShortNumber);
			Set<String> auditTrailNumbers = checkDataLockMap.get(atShortNumber);
			Set<String> entityNumbers = checkDataLockMap.get(entityShortNumber);
			// 循环计算笛卡尔集合做校验

			for (String bpNumber : bpNumbers) {
				members[0] = bpNumber;
				for (String versionNumber : versionNumbers) {
					members[1] = versionNumber;
					for (String dtNumber : dataTypeNumbers) {
						members[2] = dtNumber;
						for (String atNumber : auditTrailNumbers) {
							members[3] = atNumber;
							for (String entityNumber : entityNumbers) {
								members[4] = entityNumber;
								// 使用dataLockCache校验是否被锁定
								if (dataLockCache.isDataLock(members)) {
									String[] _members = new String[realDisableCalcDimMembers.size()];
									// 根据真实的维度编码填写members
									for (int i = 0; i < realDisableCalcDimMembers.size(); i++) {
										// 根据维度编码找到在dataLockCache位置
										String dimNumber = realDisableCalcDimMembers.get(i);
										Integer index = dimNumberToIndex.get(dimNumber);
										_members[i] = members[index];
									}
									disableCalcMembers.add(_members);
								}

							}
						}
					}
				}
			}

		}
		// 前置参数设置
		MetadataAPIImpl metadataAPI = (MetadataAPIImpl) olapConn.getMetadataAPI();
		// Both values are set even when no combination is locked, in which case the second list is
		// empty.
		metadataAPI.setDisableCalcDimMembers(realDisableCalcDimMembers);
		metadataAPI.setDisableCalcMembers(disableCalcMembers);

	}

	/**
	 * Sorts the query dimensions by member count, smallest first, and builds an expression for
	 * only the first one that is neither the calculation dimension nor fixed. For example, Version
	 * with 1 member wins over Entity with 3. If every dimension is skipped, the scope has no
	 * expressions.
	 */
	private MemberScope genDefaultMemberScope(IModelCacheHelper modelCache,
			Map<String, Set<String>> memberInfo, Set<String> fixDimension,
			String calcDimNumber) {
		ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
		List<Entry<String, Set<String>>> collect = memberInfo.entrySet().stream()
				.sorted(Comparator.comparingInt(c -> c.getValue().size())).collect(Collectors.toList());
		for (Entry<String, Set<String>> entry : collect) {
			String dimNumber = entry.getKey();
			if (calcDimNumber.equals(dimNumber) || fixDimension.contains(dimNumber)) {
				continue;
			}
			Dimension dimension = modelCache.getDimension(dimNumber);
			String memberScope = genMemberScope(entry.getValue(), dimension);
			scopeBuilder.addExpression(dimension.getShortNumber(), memberScope);
			break;
		}
		scopeBuilder.setName("defaultMemberScope");

		return scopeBuilder.build();

	}

	/**
	 * Rule right-side page members are merged into either the main range or a linked cube's range.
	 * Period offsets widen the budget-period range. Non-leaf right members that offsets touch are
	 * recorded with their leaves, and each rule's calc-reference members are added to the main
	 * range.
	 */
	private void setConnectionMember(AlgoCalcRequest request, Map<String, Set<String>> mainMemberMap,
			Map<Long, Map<String, Set<String>>> rightCubeMap,
			Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf, IModelCacheHelper modelCache,
			Options options) {
		Map<String, Set<String>> queryInfo = request.getMemberInfo();
		Map<String, Long> viewMap = request.getViewMap();
		// New sets are made so that later additions do not change the request's own member sets.
		queryInfo.forEach((k, v) -> mainMemberMap.put(k, Sets.newHashSet(v)));

		for (RuleDto rule : request.getRules()) {
			Map<String, Map<String, Set<String>>> rightPageMembers = rule.getRightPageMembers();
			if (MapUtils.isNotEmpty(rightPageMembers)) {
				for (Entry<String, Map<String, Set<String>>> entry : rightPageMembers.entrySet()) {
					String memberKey = entry.getKey();
					Map<String, Set<String>> rightItem = entry.getValue();
					// 当前引用cube的数据集id
					Set<String> acc = rightItem.get(SysDimensionEnum.Account.getNumber());
					Long rDataset;
					if (CollectionUtils.isEmpty(acc)) {
						// 借用当前cubeid
						rDataset = request.getDatasetId();
					} else {
						// Only the first account member, in the set's iteration order, decides
						// which dataset the item reads from.
						rDataset = modelCache.getMember(SysDimensionEnum.Account.getNumber(), acc.iterator().next())
								.getDatasetId();
					}
					Map<String, Set<String>> currentMemberMap;
					// 如果是相同cube，放入主cube的成员范围
					if (rDataset.equals(request.getDatasetId())) {
						currentMemberMap = mainMemberMap;
						rightItem.forEach((k, v) -> {
							// With useAlgoAgg on, each member is widened to itself plus its detail
							// children; otherwise the members are added as given.
							if (options != null && BooleanUtils.isTrue(options.getUseAlgoAgg())) {
								for (String s : v) {
									mainMemberMap.computeIfAbsent(k, val -> Sets.newHashSet())
											.addAll(getAllLeafMemberAndSelf(modelCache, k, s, viewMap));
								}
							} else {
								mainMemberMap.computeIfAbsent(k, val -> Sets.newHashSet()).addAll(v);
							}

						});
					} else {
						currentMemberMap = rightCubeMap.get(rDataset);
						Map<String, Set<String>> needPutInMap = new HashMap<>();
						String[] dimensionNums = modelCache.getDimensionNums(rDataset);
						rightItem.forEach((k, v) -> {
							if (options != null && BooleanUtils.isTrue(options.getUseAlgoAgg())) {
								for (String s : v) {
									needPutInMap.computeIfAbsent(k, val -> Sets.newHashSet())
											.addAll(getAllLeafMemberAndSelf(modelCache, k, s, viewMap));
								}
							} else {
								needPutInMap.computeIfAbsent(k, val -> Sets.newHashSet()).addAll(v);
							}
						});
						// Dimensions the linked cube has but the item does not mention take the
						// main range. If the main range has none, the set holds just the dimension
						// number itself; for example, dimension X with no main range becomes
						// {"X"}.
						for (String dimensionNum : dimensionNums) {
							// 填充该cube需要的维度范围
							if (!needPutInMap.containsKey(dimensionNum)) {
								Set<String> mainSelect = mainMemberMap.get(dimensionNum);
								if (mainSelect == null) {
									needPutInMap.put(dimensionNum, Sets.newHashSet(dimensionNum));
								} else {
									needPutInMap.put(dimensionNum, Sets.newHashSet(mainSelect));
								}
							}

						}
						// The first item for a linked cube stores its whole map; later items union
						// their sets into the stored map dimension by dimension.
						if (currentMemberMap == null) {
							rightCubeMap.put(rDataset, needPutInMap);
							currentMemberMap = needPutInMap;
						} else {
							for (Entry<String, Set<String>> entry2 : needPutInMap.entrySet()) {
								currentMemberMap.get(entry2.getKey()).addAll(entry2.getValue());
							}
						}
					}
					// 包含期间偏移
					if (rule.getOffsetMap().containsKey(memberKey)) {
						// Min and max are taken over every offset of the rule, not just this
						// item's. With offsets -1 and 2, calcBp receives -1 and 2 for every item
						// carrying an offset.
						Integer min = rule.getOffsetMap().values().stream()
								.min(Comparator.comparingInt(Integer::intValue)).get();
						Integer max = rule.getOffsetMap().values().stream()
								.max(Comparator.comparingInt(Integer::intValue)).get();
						// 左侧维度如果包含期间维度，则根据年份对应的期间来计算真实需要偏移的期间，左侧引用期间是什么，则偏移也是什么
						Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache,
								queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()), min, max);
						currentMemberMap
								.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), v -> Sets.newHashSet())
								.addAll(bpSet);

						// Views come from the target dataset. A member already recorded for its
						// dimension, by this or an earlier rule, is not recomputed.
						Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(rDataset);
						for (Entry<String, Set<String>> entry1 : rightItem.entrySet()) {
							String dimNumber = entry1.getKey();
							Set<String> memNumberSet = entry1.getValue();
							Map<String, List<String>> dimNeedToLeafMap = noLeafMemberNeedToLeaf.get(dimNumber);
							for (String memNumber : memNumberSet) {
								if (dimNeedToLeafMap != null && dimNeedToLeafMap.containsKey(memNumber)) {
									// 已经计算过了
									continue;
								}
								Long viewId = viewsByDataSet.get(dimNumber);
								kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, viewId, memNumber);
								if(member!=null && !member.isLeaf()){

								if (dimNeedToLeafMap == null) {
									dimNeedToLeafMap = new HashMap<>(16);
									noLeafMemberNeedToLeaf.put(dimNumber, dimNeedToLeafMap);
								}
								dimNeedToLeafMap.put(member.getNumber(), modelCache.getLeafOfNumbers(member));
								}
							}
						}

					}
				}
			}
			// 计算期望值
			Map<String, Set<String>> calcRefMember = rule.getCalcRefMember();
			if (MapUtils.isNotEmpty(calcRefMember)) {
				for (Entry<String, Set<String>> entry : calcRefMember.entrySet()) {
					// Uses get rather than computeIfAbsent, so each dimension key here must
					// already be in mainMemberMap.
					mainMemberMap.get(entry.getKey()).addAll(entry.getValue());
				}
			}
		}
	}

	/**
	 * Resolves the member in the view mapped to its dimension and returns the numbers of its
	 * detail children plus its own number. For example, a parent P with detail children C1 and C2
	 * gives {P, C1, C2}.
	 */
	private Set<String> getAllLeafMemberAndSelf(IModelCacheHelper modelCache, String dimNumber, String memNumber, Map<String,  Long> viewMap) {
		Long viewId = viewMap.get(dimNumber);
		kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, viewId, memNumber);
		List<kd.epm.eb.common.cache.impl.Member> detailChildren = modelCache.getDetailChildren(member);
		Set<String> memNumberSet = detailChildren.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
		memNumberSet.add(memNumber);
		return memNumberSet;

	}

	/**
	 * One Environment is reused and reset per rule. Each rule's formula is parsed into a binary
	 * expression, and its left side must be a member expression that becomes the assignment
	 * target. Both sides become MDX strings, and some rules are split per account.
	 */
	private List<RuleCalcContext> convertRule(AlgoCalcRequest request, String calcDimNumber, Set<String> fixDimension,
			Map<Long, Set<String>> otherCubeFixDimension, IModelCacheHelper modelCache) {

		Set<String> calcMemberSet = request.getMemberInfo().get(calcDimNumber);
		Environment env = new Environment();
		env.setBizModelId(request.getDatasetId());
		env.setCalcDimNumber(calcDimNumber);
		env.setModelCache(modelCache);
		env.setFixDimension(fixDimension);
		env.setAnalyzeViewMap(request.getViewMap());
		env.setOtherCubeFixDimension(otherCubeFixDimension);

		List<RuleCalcContext> ruleList = Lists.newArrayListWithExpectedSize(request.getRules().size());
		for (RuleDto ruleDto : request.getRules()) {
			env.setRuleDto(ruleDto);
			Long mainDimensionId = ruleDto.getMainDimensionId();
			String mainDimNumber = modelCache.getDimension(mainDimensionId).getNumber();
			env.setMainDimNumber(mainDimNumber);
			env.setLeftMembers(ruleDto.getLeftMembers());
			List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
			// Collectors.toMap throws if two right items share a member key, or two functions
			// share a function key.
			Map<String, RuleRightItemDto> ruleRightItemDtoMap = ruleRightItemDto.stream()
					.collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));
			env.setRuleRightItemDtoMap(ruleRightItemDtoMap);
			List<RuleFunction> functions = ruleDto.getFunctions();
			Map<String, RuleFunction> functionMap = functions.stream()
					.collect(Collectors.toMap(RuleFunction::getFunctionKey, v -> v));

			// Nested child functions are added to a copy of the map, keyed by their own function
			// key, so the expression's MDX conversion can look them up.
			HashMap<String, RuleFunction> newFunctionMap = Maps.newHashMap(functionMap);
			for (Entry<String, RuleFunction> entry : functionMap.entrySet()) {
				RuleFunction value = entry.getValue();
				putInChildFun(newFunctionMap, value);
			}
			env.setFunctionMap(newFunctionMap);

			Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());

			parse2RPN.parse();
			BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();
			String leftMdx = ((MdxMemberExpr) binaryExpr.getLeft()).toLeftMdx(env);
			String rightMdx = binaryExpr.getRight().toMdx(env);
			// 计算维度是业务科目且主维度不是业务科目时，需要按业务科目拆分为多个业务规则数据
			if (!SysDimensionEnum.Account.getNumber().equals(calcDimNumber)
					|| mainDimNumber.equals(calcDimNumber)) {
				ruleList.add(new RuleCalcContext(ruleDto, ruleDto.getNumber(), leftMdx, rightMdx));
			} else {
				// In the split case there is one context per account that is both queried and on
				// the rule's left side. The ${account} placeholder is replaced with that account's
				// MDX path. Numbers are suffixed cvt0, cvt1 and so on, so each gets its own scope
				// name.
				Set<String> ruleCalcMembers = ruleDto.getLeftMembers().get(calcDimNumber);
				Set<String> tempSet = Sets.intersection(calcMemberSet, ruleCalcMembers);
				int index = 0;
				String conPre = "cvt";
				for (String tempMember : tempSet) {
					String mdxString = getMdxString(modelCache, calcDimNumber, tempMember);
					// 业务科目维度不是主维度，则需要逐个业务科目执行
					RuleDto obj = new RuleDto();
					try {
						// The copy is used only to read the number; the context keeps the original
						// RuleDto. A copy failure is logged and the loop continues.
						BeanUtils.copyProperties(obj, ruleDto);
					} catch (Exception e) {
						log.error("对象复制异常", e);
					}
					String number = obj.getNumber() + conPre + (index++);
					String mdxLeft = StringUtils.replace(leftMdx, "${account}", mdxString);
					String mdxRight = StringUtils.replace(rightMdx, "${account}", mdxString);
					ruleList.add(new RuleCalcContext(ruleDto, number, mdxLeft, mdxRight));
				}
			}

		}
		return ruleList;
	}

	/**
	 * Recurses only when the function's values contain the childIsFun key. The JSON under
	 * dimmember and under dimmemberrange are each parsed, stored by function key, overwriting a
	 * same-key entry, and searched for further children.
	 */
	private void putInChildFun(HashMap<String, RuleFunction> newFunctionMap, RuleFunction ruleFunction) {
		Map<String, Object> allValues = ruleFunction.getAllValues();
		if (allValues.containsKey("childIsFun")) {
			String funStr = (String) allValues.get("dimmember");
			if (StringUtils.isNotEmpty(funStr)) {
				RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
				newFunctionMap.put(childFun.getFunctionKey(), childFun);
				putInChildFun(newFunctionMap, childFun);
			}
			String funStr2 = (String) allValues.get("dimmemberrange");
			if (StringUtils.isNotEmpty(funStr2)) {
				RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr2);
				newFunctionMap.put(childFun.getFunctionKey(), childFun);
				putInChildFun(newFunctionMap, childFun);
			}
		}

	}

	/**
	 * 生成成员的MDX路径：维度简称.成员长编码
	 */
	private String getMdxString(IModelCacheHelper modelCache, String calcDimNumber, String calcMember) {
		// Example: short number S and long number L give the handled form of S, a dot, then the
		// MDX form of L.
		Dimension dimension = modelCache.getDimension(calcDimNumber);
		String dimHeadStr = OlapUtils.handlerDimShortNum(dimension.getShortNumber());
		kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(calcDimNumber, calcMember);
		String mdxLongNumber = MemberServiceHelper.getMdx(member.getLongNumber());
		return dimHeadStr + '.' + mdxLongNumber;
	}

	/**
	 * 返回成功保存的数据， 包括 新增和更新的成功项
	 */
	public List<BGCell> saveList(SaveRequest request) {
		return saveList(request, true, false);
	}

	/**
	 * When incr is true, cells are written through saveIncr, otherwise through save. A cell
	 * appears in the result only when the writer's addValue returns true. The finally block clears
	 * the save context on every exit, including the early returns.
	 */
	public List<BGCell> saveList(SaveRequest request, boolean checkDataLock, boolean incr) {
		try{
			List<BGCell> datas = request.getDatas();

			if (CollectionUtils.isEmpty(datas)) {
				log.warn("保存的数据为空");
				return datas;
			}
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
			BGCell luckyCell = datas.get(0);
			List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
			// Only the first cell's dimension keys are checked against the dataset; the rest are
			// assumed to share its shape.
			checkDimension(luckyCell.getMemberMap().keySet(),dimensionList);
			// filterLeaf reads request.getDatas() again and returns a new list, so from here datas
			// no longer refers to the request's list.
			datas = filterLeaf(request, modelCache);
			if (CollectionUtils.isEmpty(datas)) {
				log.warn("保存的数据为空");
				return datas;
			}

			List<String> writeDims = dimensionList.stream().map(BaseCache::getNumber)
					.collect(Collectors.toList());

			IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelCache,
                    request.getDatasetId());
			List<BGCell> saveList = Lists.newArrayListWithExpectedSize(datas.size());
			if(incr){
				try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().saveIncr(modelCache,
						AlgoCalcUtils.getCubeNumber(request.getDatasetId()),
						writeDims, dataLockCache, checkDataLock, request.getFixMemberList())) {
					for (BGCell cell : datas) {
						boolean saveSuccess = writer.addValue(cell);
						if (saveSuccess) {
							saveList.add(cell);
						}
					}
				}
			}else {
				try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(modelCache,
						AlgoCalcUtils.getCubeNumber(request.getDatasetId()),
						writeDims, dataLockCache,checkDataLock,request.getFixMemberList())) {
					for (BGCell cell : datas) {
						boolean saveSuccess = writer.addValue(cell);
						if (saveSuccess) {
							saveList.add(cell);
						}
					}
				}
			}
			// 保存后，强制清除
			datas.clear();
			return saveList;
		}finally {
			OlapContext.clearSaveDataContext();
		}
	}

	/**
	 * Returns an open writer that the caller must close. No dimension check or leaf filtering is
	 * done here, and the save overload used takes no checkDataLock flag.
	 */
	public BgmdOlapWriter saveWriter(SaveRequest request) {

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());

		List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());

		List<String> writeDims = dimensionList.stream().map(BaseCache::getNumber)
				.collect(Collectors.toList());

		IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelCache,
				request.getDatasetId());

		return BgmdShrekDao.getInstance().save(modelCache,
				AlgoCalcUtils.getCubeNumber(request.getDatasetId()),
				writeDims, dataLockCache,request.getFixMemberList());
	}
	
	/**
	 * Every dataset dimension must have a member set. Empty strings are removed from it in place,
	 * or left if the set is unmodifiable, and it must then be non-empty. Keys for dimensions
	 * outside the dataset are ignored. For example, Entity mapped to {""} becomes empty and
	 * throws.
	 */
	public void checkDimension(Map<String, Set<String>> dimMemberMap, List<Dimension> dimensions) {

		for (Dimension dim : dimensions) {
			String dimNumber = dim.getNumber();
			Set<String> members = dimMemberMap.get(dimNumber);
			if (members == null) {
				throw new KDBizException(ResManager.loadResFormat(
						"数据查询错误，查询请求中缺少维度(%1)",
						"AbstractOlapServiceCaller_9", "epm-eb-mservice", new Object[] { dim.getName() ,  dim.getNumber() }));
			}
			try{
				members.removeIf(StringUtils::isEmpty);
			}catch (UnsupportedOperationException ignore){

			}
			if (CollectionUtils.isEmpty(members)) {
				throw new KDBizException(ResManager.loadResFormat(
						"数据查询错误，查询请求中维度(%1)缺少成员",
						"AbstractOlapServiceCaller_11", "epm-eb-mservice", new Object[] { dim.getName(), dim.getNumber() }));
			}
		}

	}

	/**
	 * Returns true when a problem is found: a missing or empty member set. It returns false when
	 * all dimensions pass, and cleans empty strings the same way checkDimension does.
	 */
	public boolean checkDimensionNoError(List<Dimension> dimensions,
										 Map<String, Set<String>> dimMemberMap) {

		for (Dimension dim : dimensions) {
			String dimNumber = dim.getNumber();
			Set<String> members = dimMemberMap.get(dimNumber);
			if (members == null) {
				return true;
			}
			try{
				members.removeIf(StringUtils::isEmpty);
			}catch (UnsupportedOperationException ignore){

			}
			if (CollectionUtils.isEmpty(members)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Used on save: it checks only that each dataset dimension number is among the given keys, not
	 * the members.
	 */
	private void checkDimension(Collection<String> dimList, List<Dimension> dimensions) {

		for (Dimension dim : dimensions) {
			String dimNumber = dim.getNumber();
			boolean contains = dimList.contains(dimNumber);

			if (!contains) {
				throw new KDBizException(ResManager.loadResFormat(
						"数据查询错误，参数缺少维度(%1)",
						"AbstractOlapServiceCaller_9", "epm-eb-mservice", new Object[] { dim.getName(), dim.getNumber() }));
			}

		}

	}

	/**
	 * Builds a rule's evaluation range from the query dimensions other than the calculation
	 * dimension and fixed ones. If the rule has left members for a dimension, the intersection
	 * with the query is used. Otherwise the query members are used when the union right map is
	 * empty, when it has members for this dimension, or when the dimension is the budget period
	 * and the rule has offsets; in all other cases the dimension is left out. An empty
	 * intersection adds nothing.
	 */
	private MemberScope getMemberScope(IModelCacheHelper modelCache, Set<String> fixDimension,
			Map<String, Set<String>> queryInfo, String calcDimNumber, RuleCalcContext ruleCalcContext) {
		ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
		// 规则左侧成员
		Map<String, Set<String>> leftMembers = ruleCalcContext.getRuleDto().getLeftMembers();

		// 右侧联合的开窗，需要使用开窗范围
		Map<String, Set<String>> unionRightMembers = ruleCalcContext.getRuleDto().getUnionPageRightMembers();

		boolean hasOffset = MapUtils.isNotEmpty(ruleCalcContext.getRuleDto().getOffsetMap());
		for (Entry<String, Set<String>> entry : queryInfo.entrySet()) {
			String dimNumber = entry.getKey();
			if (calcDimNumber.equals(dimNumber) || fixDimension.contains(dimNumber)) {
				continue;
			}
			Set<String> leftMember = leftMembers.get(dimNumber);
			Set<String> rightMember = unionRightMembers.get(dimNumber);
			Set<String> queryMember = entry.getValue();
			Set<String> filteredMember;
			if (CollectionUtils.isEmpty(leftMember)) {
				// 左侧没有值，且右侧也没有值，视为有效, 则跳过
				// 相当于，没有左侧，则将提取成员范围和查询的齐平
				// 专用：且右侧没有值，且和期间偏移无关,则跳过。否则使用查询条件。
				if (unionRightMembers.isEmpty() || CollectionUtils.isNotEmpty(rightMember)
						|| (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && hasOffset)) {
					filteredMember = queryMember;
				} else {
					continue;
				}
			} else {
				filteredMember = Sets.intersection(leftMember, queryMember);
			}
			if (CollectionUtils.isNotEmpty(filteredMember)) {
				Dimension dimension = modelCache.getDimension(dimNumber);
				String memberScope = genMemberScope(filteredMember, dimension);
				scopeBuilder.addExpression(dimension.getShortNumber(), memberScope);
			}

		}
		scopeBuilder.setName(ruleCalcContext.getNumber());
		return scopeBuilder.build();
	}

	/**
	 * Example: short number ENT with members E1 and E2 gives {`ENT`->`E1`,`ENT`->`E2`}, with the
	 * last comma overwritten by the closing brace. The set must be non-empty, otherwise the
	 * opening brace itself is overwritten; getMemberScope checks this before calling.
	 */
	private String genMemberScope(Set<String> filteredMember, Dimension dimension) {
		StringBuilder mdxStr = new StringBuilder();
		mdxStr.append('{');
		for (String number : filteredMember) {
			mdxStr.append('`').append(dimension.getShortNumber()).append('`').append('-').append('>')
					.append('`').append(number).append('`').append(',');
		}
		mdxStr.setCharAt(mdxStr.length() - 1, '}');
		return mdxStr.toString();
	}

	/**
	 * 过滤非叶子节点
	 */
	private List<BGCell> filterLeaf(SaveRequest request, IModelCacheHelper modelCache) {
		Map<String, Long> viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
		List<BGCell> datas = request.getDatas();
		List<BGCell> cells = Lists.newArrayListWithExpectedSize(datas.size());
		for (BGCell data : datas) {
			boolean isLeaf = true;
			for (Entry<String, String> entry : data.getMemberMap().entrySet()) {
				String dimNumber = entry.getKey();
				if (SysDimensionEnum.Sandbox.getNumber().equals(dimNumber)) {
					continue;
				}

				kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber),  entry.getValue());

				if (member == null) {
					throw new KDBizException(ResManager.loadResFormat(
							"成员不存在[%1]:", "", "",
							new Object[] { "", entry.getValue() }));
				}

				if (!member.isLeaf() || member.isAnalyzeMember()) {
					isLeaf = false;
					break;
				}
			}
			if (isLeaf) {
				cells.add(data);
			}

		}
		return cells;
	}

	/**
	 * With no explicit selection, every dimension of the dataset is used, in the order the cache
	 * returns. Arrays.asList gives a fixed-size list.
	 */
	private List<String> getSelectDims(QueryRequest request, IModelCacheHelper modelCache) {

		if (CollectionUtils.isEmpty(request.getSelectDims())) {
			return Arrays.asList(modelCache.getDimensionNums(request.getDatasetId()));

		} else {
			return request.getSelectDims();
		}
	}


}
