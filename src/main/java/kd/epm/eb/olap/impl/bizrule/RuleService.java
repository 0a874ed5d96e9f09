/*
 * Loads budget business rules from eb_bizruleset and turns each row into a RuleDto that carries
 * the member scopes the calculation needs. listRule first builds the DTOs. It then loads left and
 * right formula members through setFormulaMember and rule functions through queryFunctionByRuleId.
 * For each rule it fills offsets, the left scope, members referenced by functions and the expanded
 * right scopes, and it drops rules whose left scope cannot run. listRuleFromCache stores the
 * finished list as JSON in a shared cache keyed per business model, and the delete methods clear
 * that cache together with RuleCacheContext.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.rule.ruleFunction.FunctionRefMember;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.AnalyzeRangeUtils;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleService {

	private static final Log log = LogFactory.getLog(RuleService.class);

	/**
	 * Prefix of the shared-cache key; getCacheKey appends the business model id and "v2".
	 */
	public static final String CACHE_RULE_GRAPHNODE_KEY = "epm:cacheRule:";

	// 单例模式,创建实例对象
	private static class InnerClass {

		/**
		 * Holder idiom: the JVM initializes InnerClass on the first getInstance call, so the
		 * single instance is created lazily and exactly once.
		 */
		private static RuleService instance = new RuleService();

	}

	/**
	 * 获取单例模式实例
	 *
	 * @return
	 */
	public static RuleService getInstance() {
		return RuleService.InnerClass.instance;
	}

	/**
	 * Private so that getInstance is the only way to obtain the service.
	 */
	private RuleService() {

	}

	/**
	 * Returns the ids of the rules linked to the given template through eb_leafbizruletemplatedis.
	 * The result is an empty set when there are none, and repeated links collapse into one id.
	 */
	public Set<Long> getDirectRuleByTempId(Long templateId) {
		Set<Long> returnSet = new HashSet<>(16);
		QFilter qFilter = new QFilter("template.id", "=", templateId);
		try (DataSet dataset = QueryServiceHelper.queryDataSet("getDirectRuleByTempId",
				"eb_leafbizruletemplatedis", "bizrule.id as id", qFilter.toArray(), null)) {
			// Guards against a null result before iterating the rows.
			if (dataset != null) {
				for (Row row : dataset) {
					returnSet.add(row.getLong("id"));
				}
			}
		}
		return returnSet;
	}

	/**
	 * 查询该维度下的所有规则
	 */
	public List<RuleDto> listRule(Long bizctrlrangeid, Boolean status, Collection<Long> ids) {

		// Rows whose ruletype is "1" are always excluded, whatever the other arguments are.
		QFilter qFilter = new QFilter("ruletype", "!=", "1");
		// A null status adds no status condition, so both enabled and disabled rules are returned.
		if (status != null) {
			qFilter.and("status", "=", status);
		}
		if (IDUtils.isNotNull(bizctrlrangeid)) {
			qFilter.and("bizctrlrange", "=", bizctrlrangeid);
		}
		if (CollectionUtils.isNotEmpty(ids)) {
			qFilter.and("id", "in", ids);
		}
		// Without a business model id and without ids the query would span every rule, so an empty
		// list is returned and the filter built above is discarded. For example, listRule(null,
		// true, emptyList) returns an empty list.
		if (IDUtils.isEmptyLong(bizctrlrangeid) && CollectionUtils.isEmpty(ids)) {
			return Collections.emptyList();
		}

		// Passing true drops rules that have an empty left dimension; passing null variable values
		// makes the loader fetch them by rule process type.
		return listRule(qFilter, true, null);
	}

	/**
	 * 查询该维度下的所有规则
	 */
	public List<RuleDto> listRule(QFilter qFilter, Boolean needCheckEmpty, Map<String, Map<String, Set<String>>> varValues) {

		// The field names here must match the row getters below, because the DataSet only exposes
		// the selected columns.
		String field = "id,model.id,number,name,usescope,index," + "groupid,status,executerange,applicationscenario," + "formulastring,"
				+ "formulastringforparse," + "mdxleft," + "mdxright," + "periodoffset," + "successors," + "offsetsuccessors,"
				+ "bizctrlrange.id,leftmember,maindimension.id";

		List<RuleDto> dtos = new ArrayList<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_bizruleset", field, qFilter.toArray(), null)) {
			for (Row row : ds) {
				RuleDto obj = new RuleDto();
				obj.setId(row.getLong("id"));
				obj.setModelId(row.getLong("model.id"));
				obj.setNumber(row.getString("number"));
				obj.setName(row.getString("name"));
				obj.setGroupId(row.getLong("groupid"));
				obj.setUseScope(row.getString("usescope"));
				obj.setStatus(row.getBoolean("status"));
				String formulaString = row.getString("formulastringforparse"); // 这里规则的formulaString字段是用于展示规则公式的。formulaStringForParse用于计算用。
				// Falls back to the display formula when the parse formula is blank.
				if (StringUtils.isBlank(formulaString)) {
					formulaString = row.getString("formulastring");
				}
				obj.setFormulaString(formulaString);
				obj.setMdxLeft(row.getString("mdxleft"));
				obj.setMdxRight(row.getString("mdxright"));
				// An empty executerange means ALL. Two LeafFeature types are set from the same
				// string: getLeftMemberScope reads the algo one, and listRule reads the service
				// one for its NOTLEAF check.
				obj.setLeafFeature(StringUtils.isEmpty(row.getString("executerange")) ? LeafFeature.ALL
						: LeafFeature.of(row.getString("executerange")));
				obj.setNewLeafFeature(StringUtils.isEmpty(row.getString("executerange")) ? kd.epm.eb.olap.service.LeafFeature.ALL
						: kd.epm.eb.olap.service.LeafFeature.of(row.getString("executerange")));
				obj.setPeriodOffset(row.getString("periodoffset"));
				obj.setSuccessors(row.getString("successors"));
				obj.setOffSuccessors(row.getString("offsetsuccessors"));
				obj.setGroupId(row.getLong("groupid"));
				obj.setBizCtrlRangeId(row.getLong("bizctrlrange.id"));
				obj.setMainDimensionId(row.getLong("maindimension.id"));
				dtos.add(obj);
			}
		}

		// Returning early keeps dtos.get(0) below from failing on an empty list.
		if (dtos.isEmpty()) {
			return Collections.emptyList();
		}
		// 主数据模型id
		Long modelId = dtos.get(0).getModelId();
		// Every rule is resolved against the model cache, property cache and views of the first
		// row. A filter that spans several models or business models would therefore use the first
		// one's.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
		// Maps a dimension number to its view id; the scope methods look views up by dimension
		// number.
		Map<String, Long> viewMap = modelCache.getViewsByBusModel(dtos.get(0).getBizCtrlRangeId());

		Map<Long, List<FormulaMemberDto>> leftMembers = new HashMap<>(16);
		Map<Long, List<RuleRightItemDto>> rightMembers = new HashMap<>(16);
		// Fills both maps in place, keyed by rule id, with one database load for all rules.
		setFormulaMember(dtos, leftMembers, rightMembers, modelCache);
		List<RuleFunction> functions = queryFunctionByRuleId(dtos.stream().map(RuleDto::getId).collect(Collectors.toSet()));
		// Rules without functions get no key here, and the loop below replaces the missing group
		// with an empty list.
		Map<Long, List<RuleFunction>> functionGroup = functions.stream().collect(Collectors.groupingBy(RuleFunction::getBizRuleId));
		// Variable values are only loaded when the caller supplied none, so callers can pin
		// report-specific values.
		if((varValues == null) || (varValues.isEmpty())) {
			//未传入变量值时按规则查询
			varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()),modelId);
		}

		// Period variables of the BudgetPeriod dimension for this model, passed to the range
		// analysis of formula conditions.
		DynamicObjectCollection varList = QueryServiceHelper.query("eb_periodvariable", "offset,number",
				new QFilter("model", "=", modelId).and("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber()).toArray());
		// An explicit iterator is used so that rejected rules can be removed from dtos while
		// looping.
		Iterator<RuleDto> ruleIterator = dtos.iterator();
		while (ruleIterator.hasNext()) {
			RuleDto obj = ruleIterator.next();
			// 变量偏移
			setOffsetMap(obj);

			//左侧范围公式
			Map<String, Set<String>> leftMemberScope = getLeftMemberScope(leftMembers.get(obj.getId()),obj, viewMap, modelCache, memberPropCache, varValues,varList);
			// The check is skipped when needCheckEmpty is false, so such rules stay in the result
			// with their empty sets.
			if (needCheckEmpty && leftMemberScope.values().stream().anyMatch(CollectionUtils::isEmpty)) {//左侧公式范围有维度成员为空则跳出该规则，不执行
				ruleIterator.remove();
				continue;
			}
			// leftMetricIsAgg returns true when the left scope has no metric, so a NOTLEAF rule
			// without a metric is dropped as well.
			if (obj.getNewLeafFeature()==kd.epm.eb.olap.service.LeafFeature.NOTLEAF && leftMetricIsAgg(modelCache, leftMemberScope)){//执行范围为非叶子且左侧指标汇总时跳过该规则
				ruleIterator.remove();
				continue;
			}
			// Only rules that survive both checks get their left scope stored.
			obj.setLeftMembers(leftMemberScope);

			// Takes the account from the left scope first. Because the sets are hash sets, "first"
			// is an arbitrary member when several exist. Otherwise it takes the first member of
			// the first account condition in the use scope.
			String accountMemberNumberString = LambdaUtils.get(() ->{
				Set<String> accountNumbers = leftMemberScope.get(SysDimensionEnum.Account.getNumber());
				if (CollectionUtils.isNotEmpty(accountNumbers)) {//左侧是否有科目
					return accountNumbers.iterator().next();
				}

				//查询公式范围
				if(StringUtils.isBlank(obj.getUseScope())) {//没有公式范围
					return null;
				}

				List<FormulaCondition> formulaConditions = RuleManageJsonUtil.getConditionList(obj.getUseScope());
				if (CollectionUtils.isEmpty(formulaConditions)) {
					return null;
				}

				List<FormulaCondition> accountFormulaConditionList = formulaConditions.stream().filter(item -> {
					return item != null && SysDimensionEnum.Account.getNumber().equals(item.getDimensionNumber());
				}).collect(Collectors.toList());
				if(CollectionUtils.isEmpty(accountFormulaConditionList)) {
					return null;
				}

				List<MemberCondition> memberConditionList = accountFormulaConditionList.get(0).getMemberList();
				if (CollectionUtils.isEmpty(memberConditionList)) {
					return null;
				}
				return memberConditionList.get(0).getNumber();
			});

			// A missing account throws and aborts the whole listing, not just this rule.
			if (StringUtils.isBlank(accountMemberNumberString)) {
				throw new KDBizException(ResManager.loadResFormat("%1规则有错误，请检查", "RuleService_2", "epm-eb-formplugin",
						new Object[] { obj.getNumber() }));
			}
			// The left account member's dataset becomes the rule's dataset and the default for
			// right items without an account.
			Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString);

			obj.setDataSetId(accountMember.getDatasetId());
			// The fallback is an immutable empty list; setFunctionMemberToRightMember only reads
			// and edits existing items, so it never adds to it.
			List<RuleRightItemDto> ruleRightItemDtos = rightMembers.get(obj.getId()) == null ? Collections.emptyList() :  rightMembers.get(obj.getId());

			// A mutable list is used so the rule can hold on to its functions.
			List<RuleFunction> ruleDtoFunctions = functionGroup.get(obj.getId()) == null ? new ArrayList<>(0) : functionGroup.get(obj.getId());
			obj.setFunctions(ruleDtoFunctions);
			// Both maps are attached to the rule before they are filled, so
			// setFunctionMemberToRightMember fills the rule's own maps in place.
			Map<String, Set<String>> dimRefProp = Maps.newHashMapWithExpectedSize(1);
			obj.setDimRefProp(dimRefProp);
			Map<String, Set<String>> calcRefMember = Maps.newHashMapWithExpectedSize(1);
			obj.setCalcRefMember(calcRefMember);
			setFunctionMemberToRightMember(leftMemberScope, ruleRightItemDtos, modelCache, viewMap, ruleDtoFunctions, dimRefProp, calcRefMember);

			// With no right items every right-side map is set empty, and dimRefProp is replaced
			// even if functions filled it; calcRefMember is kept.
			if (ruleRightItemDtos.isEmpty()) {
				obj.setRuleRightItemDto(Collections.emptyList());
				obj.setRightMembers(Collections.emptyMap());
				obj.setRightPageMembers(Collections.emptyMap());
				obj.setUnionPageRightMembers(Collections.emptyMap());
				obj.setDimRefProp(Collections.emptyMap());
			} else {
				// Items whose members contain no account inherit the rule's dataset.
				for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
					if (ruleRightItemDto.getDataSetId() == null) {
						ruleRightItemDto.setDataSetId(accountMember.getDatasetId());
					}
				}

				// Offset keys are matched against member keys, and only the first item with a
				// matching key receives the offset.
				Map<String, Integer> offsetMap = obj.getOffsetMap();
				if (MapUtils.isNotEmpty(offsetMap)) {
					for (Map.Entry<String, Integer> offsetEntry : offsetMap.entrySet()) {
						String offsetKey = offsetEntry.getKey();
						for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
							if (offsetKey.equals(ruleRightItemDto.getMemberKey())) {
								ruleRightItemDto.setPeriodOffset(offsetEntry.getValue());
								break;
							}
						}
					}
				}

				obj.setRuleRightItemDto(ruleRightItemDtos);
				// Requires the left scope to contain a metric. Its first member decides the
				// default aggregation for right items without a metric.
				Map<String, Map<String, Set<String>>> rightMemberScope = this.getRightMemberScope(obj, ruleRightItemDtos, viewMap,
						modelCache,leftMemberScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next());
				obj.setRightMembers(rightMemberScope);

				// The union collects, for each dimension, the members referenced by all right
				// items together; rightPageMembers keeps them per item.
				Map<String, Set<String>> unionPageRightMembers = new HashMap<>(16);
				Map<String, Map<String, Set<String>>> rightPageMembers = new HashMap<>(16);

				for (RuleRightItemDto itemDto : ruleRightItemDtos) {
					Map<String, Set<String>> members = new HashMap<>(10);
					rightPageMembers.put(itemDto.getMemberKey(), members);
					Map<String, Set<String>> refMemberMap = itemDto.getRefMemberMap();
					for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
						String dimNumber = entry.getKey();
						Set<String> refMember = entry.getValue();
						unionPageRightMembers.computeIfAbsent(dimNumber, v -> new HashSet<>(10))
								.addAll(refMember);

						// Copies the set so that later changes to the per-item map do not alter
						// the item's refMemberMap.
						members.put(dimNumber, Sets.newHashSet(refMember));
					}

					// A single item with skipped dimensions that is not a loop marks the whole
					// rule as skipSelf.
					if (CollectionUtils.isNotEmpty(itemDto.getSkipDimList()) && !itemDto.isLoop()) {
						obj.setSkipSelf(true);
					}
				}
				obj.setUnionPageRightMembers(unionPageRightMembers);
				obj.setRightPageMembers(rightPageMembers);
			}

		}


		return dtos;
	}

	//左侧公式成员是否调汇
	private boolean leftMetricIsAgg(IModelCacheHelper modelCache, Map<String,Set<String>> leftMemberScope) {
		Set<String> metricNumbers = leftMemberScope.get(SysDimensionEnum.Metric.getNumber());
		if(CollectionUtils.isEmpty(metricNumbers)){
			return true;
		}
		Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(),metricNumbers.iterator().next());
		return metricMember.hasAgg();
	}

	/**
	 * For each function, genRefMemberFirst resolves what the function refers to. When the result
	 * is a skip or names a dimension, a function with refMemKey binds its members to the right
	 * item with the same member key, and a function without one adds its members to calcRefMember.
	 * A property reference goes into dimRefProp in either case.
	 */
	private void setFunctionMemberToRightMember(Map<String, Set<String>> leftMemberScope, List<RuleRightItemDto> ruleRightItemDtos,
			IModelCacheHelper modelCache, Map<String, Long> viewMap, List<RuleFunction> functions, Map<String, Set<String>> dimRefProp, Map<String, Set<String>> calcRefMember) {
		if (CollectionUtils.isEmpty(functions)) {
			return;
		}
		RuleRightItemDto currentRightDto = null;
		for (RuleFunction function : functions) {
			FunctionRefMember functionRefMember = function.genRefMemberFirst(leftMemberScope, modelCache, viewMap);
			if (functionRefMember.isSkip() || functionRefMember.getDimNumber() != null) {
				String refMemKey = (String) function.getValue("refMemKey");
				if (StringUtils.isNotEmpty(refMemKey)) {
					// Reset for each function so that a match from an earlier function is never
					// reused.
					currentRightDto = null;
					for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
						if (refMemKey.equals(ruleRightItemDto.getMemberKey())) {
							currentRightDto = ruleRightItemDto;
							break;
						}
					}
					// A function whose key matches no right item is skipped entirely, including
					// its property reference below.
					if (currentRightDto == null) {
						continue;
					}
					currentRightDto.setRefFunctionKey(function.getFunctionKey());
					// These lists are replaced, not appended, so when several functions target one
					// item the last one wins.
					currentRightDto.setFunctionRefDimList(Lists.newArrayList(functionRefMember.getDimNumber()));
					if (functionRefMember.isSkip()) {
						currentRightDto.setSkipDimList(Lists.newArrayList(functionRefMember.getDimNumber()));
					}
					if (functionRefMember.isLoop()) {
						currentRightDto.setLoop(functionRefMember.isLoop());
					}

					Map<String, Set<String>> refMemberMap = currentRightDto.getRefMemberMap();
					if (refMemberMap == null) {
						refMemberMap = Maps.newLinkedHashMap();
						currentRightDto.setRefMemberMap(refMemberMap);
					}

					// The filter map is created once as a copy of refMemberMap, taken before this
					// function's dimension is added.
					Map<String, Set<String>> filterRefMemberMap = currentRightDto.getFilterRefMemberMap();
					if (filterRefMemberMap == null) {
						filterRefMemberMap = Maps.newLinkedHashMap();
						for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
							filterRefMemberMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
						}
						currentRightDto.setFilterRefMemberMap(filterRefMemberMap);
					}

					// A non-empty set means the formula already listed members for this dimension.
					// This is logged, and the function's members are then added on top of them.
					Set<String> refMembers = refMemberMap.computeIfAbsent(functionRefMember.getDimNumber(), v -> new LinkedHashSet<>());
					if (!refMembers.isEmpty()) {
						log.error("memberKey=" + currentRightDto.getMemberKey() + "'s right member is wrong");
					}

					// Without dedicated filter members, the function's full member set also serves
					// as the filter.
					if (functionRefMember.getFilterMembers() == null) {
						filterRefMemberMap.put(functionRefMember.getDimNumber(), functionRefMember.getMembers());
					} else {
						filterRefMemberMap.put(functionRefMember.getDimNumber(), functionRefMember.getFilterMembers());
					}

					// refMembers is the live set inside refMemberMap, so this updates the item
					// directly.
					refMembers.addAll(functionRefMember.getMembers());

				} else {
					// Both a dimension and a member set are needed before anything is added.
					if (StringUtils.isNotEmpty(functionRefMember.getDimNumber()) && functionRefMember.getMembers() != null) {
						calcRefMember.computeIfAbsent(functionRefMember.getDimNumber(), v -> new HashSet<>(16))
								.addAll(functionRefMember.getMembers());
					}
				}
			}
			String refProp = functionRefMember.getRefProp();
            if (StringUtils.isNotEmpty(refProp)) {
                // Runs even when the branch above was not taken; the dimension number may then be
                // null, which a HashMap accepts as a key.
                dimRefProp.computeIfAbsent(functionRefMember.getDimNumber(), v -> new HashSet<>(1)).add(refProp);
            }
		}

	}

	/**
	 * 获取主模型下所有的规则
	 *
	 * @param bizctrlrangeid 业务模型id
	 */
	public List<RuleDto> listRuleFromCacheContext(Long bizctrlrangeid) {
		// Delegates to RuleCacheContext, which deleteRuleFromCache also clears.
		return RuleCacheContext.getByBizCtrlRangeId(bizctrlrangeid);
	}

	/**
	 * 获取主模型下所有的规则  先从缓存取，再从数据库取
	 *
	 * @param bizctrlrangeid 业务模型id
	 */
	public List<RuleDto> listRuleFromCache(Long bizctrlrangeid) {
		// A missing or blank cache entry falls through to the database, which loads enabled rules
		// only (status true).
		String ruleJson = CacheServiceHelper.get(getCacheKey(bizctrlrangeid), String.class);
		List<RuleDto> rules;
		if (StringUtils.isBlank(ruleJson)) {
			rules = listRule(bizctrlrangeid, true, null);
			// Empty results are not cached, so each call queries the database again until rules
			// exist.
			if (CollectionUtils.isNotEmpty(rules)) {
				CacheServiceHelper.put(getCacheKey(bizctrlrangeid), JSON.toJSONString(rules));
			}
		} else {
			log.info("规则命中缓存");
			try {
				// If parsing fails, the rules are reloaded from the database and the cache entry
				// is left as it is.
				rules = JSON.parseArray(ruleJson, RuleDto.class);
			} catch (Exception e) {
				log.warn("序列化失败，从DB里再取一次", e);
				rules = listRule(bizctrlrangeid, true, null);
			}
		}
		return rules;
	}

	/**
	 * 获取缓存的key
	 * @param bizctrlrangeid 业务模型id
	 * @return key
	 */
	private String getCacheKey(Long bizctrlrangeid) {
		// For example, id 100 gives "epm:cacheRule:100v2"; a null id gives "epm:cacheRule:nullv2"
		// through string concatenation.
		return CACHE_RULE_GRAPHNODE_KEY + bizctrlrangeid+"v2";
	}

	/**
	 * 删除规则缓存
	 * @param bizctrlrangeid 业务模型id
	 */
	public void deleteRuleFromCache(Long bizctrlrangeid) {
		// Clears both the shared JSON entry and the RuleCacheContext version cache for the
		// business model.
		CacheServiceHelper.remove(getCacheKey(bizctrlrangeid));
		RuleCacheContext.clearVersionCache(bizctrlrangeid);
	}

	public void deleteRuleFromCacheByModel(Long modelId) {
		// Loads every business model of the model and clears each one's rule cache.
		DynamicObject[] obj = BusinessDataServiceHelper.load("eb_businessmodel", "id", new QFilter("model", "=", modelId).toArray());
		for (DynamicObject o : obj) {
			deleteRuleFromCache(o.getLong("id"));
		}
	}

	/**
	 * 获取右侧成员范围
	 *
	 * @param obj
	 *            规则
	 * @param ruleRightItemDtos
	 *            右侧成员集合
	 * @param viewMap
	 *            维度id与视图id的关系
	 * @param modelCache
	 *            维度成员缓存
	 * @return 结果
	 */
	private Map<String, Map<String, Set<String>>> getRightMemberScope(RuleDto obj, List<RuleRightItemDto> ruleRightItemDtos, Map<String, Long> viewMap,
																	  IModelCacheHelper modelCache, String metricNumber) {
		//判断公式左侧指标 是否有聚合属性
		Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(),metricNumber);
		// The left metric's aggregation is the default for right items that name no metric.
		boolean leftMetricHasAgg = metricMember.hasAgg();

		Map<String, Map<String, Set<String>>> rightMemberScope = new HashMap<>(16);
		for (RuleRightItemDto rightItemDto : ruleRightItemDtos) {
			String memberKey = rightItemDto.getMemberKey();
			Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();

			//公式右侧是否存在调汇
			Set<String> metricNumbers = refMemberMap.get(SysDimensionEnum.Metric.getNumber());
			boolean metricAgg;
			if(CollectionUtils.isNotEmpty(metricNumbers)){
				// More than one right-side metric throws, because a single aggregation flag is
				// decided for each item.
				if(metricNumbers.size()>1){
					throw new KDBizException("rule "+obj.getNumber()+"'s metric is more then one. please check");
				}
				String metricOne = metricNumbers.iterator().next();
				metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(),metricOne);
				metricAgg = metricMember.hasAgg();
			}else{
				metricAgg = leftMetricHasAgg;
			}
			//给公式各维度赋范围
			Map<String, Set<String>> rightItemScope = new HashMap<>(16);
			for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
				String dimNumber = entry.getKey();
				Set<String> memberNumbers = entry.getValue();
				// The dimension gets an entry even when its member set is empty.
				Set<String> rightItemScopeItem = rightItemScope.computeIfAbsent(dimNumber, key -> new HashSet<>());
				if (memberNumbers.isEmpty()) {
					//公式不应该出现
				}
				for (String memberNumber : memberNumbers) {
					// For an aggregated metric, each member is expanded with RangeEnum.ALL in the
					// dimension's view and all resulting numbers are collected. Otherwise the
					// literal number is kept.
					if (metricAgg) {
						Long viewId = viewMap.get(dimNumber);
						List<Member> member = modelCache.getMember(dimNumber, viewId, memberNumber,
								RangeEnum.ALL.getIndex());
						Set<String> collect = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
						rightItemScopeItem.addAll(collect);
					} else {
						rightItemScopeItem.add(memberNumber);
					}
				}
			}
			// Dimensions are ordered by ascending member count. For example, Entity with 3 members
			// and Account with 1 come out Account, then Entity; the LinkedHashMap keeps that
			// order.
			Map<String, Set<String>> sortMap = Maps.newLinkedHashMap();
			rightItemScope.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().size()))
					.forEachOrdered(e -> sortMap.put(e.getKey(), e.getValue()));
			rightMemberScope.put(memberKey, sortMap);
		}
		return rightMemberScope;
	}

	/**
	 * 获取左侧成员范围
	 *
	 * @param formulaMemberDtos 左侧成员的集合
	 * @param viewMap           维度id与视图id的关系
	 * @param modelCache        维度成员缓存
	 * @return 结果
	 */
	private Map<String, Set<String>> getLeftMemberScope(List<FormulaMemberDto> formulaMemberDtos, RuleDto ruleDto, Map<String, Long> viewMap,
			IModelCacheHelper modelCache, MemberPropCache memberPropCache, Map<String, Map<String, Set<String>>> varValues, DynamicObjectCollection varList) {

		Map<String, Set<String>> leftMemberScope = new LinkedHashMap<>(16);
		// A rule with no left members yields an empty scope, which throws below.
		for (FormulaMemberDto dto : CollectionUtils.emptyIfNull(formulaMemberDtos)) {
			Long mainDimensionId = ruleDto.getMainDimensionId();//左侧公式维度id
			Dimension dimension = modelCache.getDimension(mainDimensionId);//获取维度
			String dimNumber = dto.getDimNumber();//获取左侧公式成员维度
			// Only left members of the rule's main dimension are kept; members of other dimensions
			// are ignored here.
			if(dimension.getNumber().equals(dimNumber)){
				//主维度取范围
				leftMemberScope.computeIfAbsent(dto.getDimNumber(), key -> new HashSet<>()).add(dto.getNumber());
			}
		}

		// The exception aborts listRule for every rule, not only this one.
		if (MapUtils.isEmpty(leftMemberScope)) {
			throw new KDBizException(ResManager.loadResFormat("公式：%1 左式无成员，请检查或者禁用该公式。", "BizruleServiceImpl_3", "epm-eb-olap",
					new Object[] { ruleDto.getNumber() }));
		}

		//获取属性条件
		List<FormulaCondition> formulaConditions = RuleManageJsonUtil.getConditionList(ruleDto.getUseScope());
		// The old LeafFeature decides whether condition analysis is restricted to leaf members.
		LeafFeature leafFeature = ruleDto.getLeafFeature();
		if (CollectionUtils.isNotEmpty(formulaConditions)) {
			for (FormulaCondition formulaCondition : formulaConditions) {
				String dimNumber = formulaCondition.getDimensionNumber();
				Long viewId = viewMap.get(dimNumber);
				// Condition members are added to any existing set, so the main dimension's scope
				// becomes the union of its left members and its condition members.
				Set<String> memberSet = leftMemberScope.computeIfAbsent(dimNumber, key -> new HashSet<>(10));
				List<MemberCondition> memberList = formulaCondition.getMemberList();
				boolean isLeaf = leafFeature == LeafFeature.LEAF;//公式范围设置》执行范围
				Set<String> collect = AnalyzeRangeUtils.analyzeMemberConditionToMember(dimNumber, viewId, memberList, modelCache, memberPropCache,varValues,varList,isLeaf);
				memberSet.addAll(collect);
				// An empty set is only logged here; listRule decides whether to drop the rule.
				if (memberSet.isEmpty()) {
					log.warn("公式范围无成员，请检查或者禁用该公式:" + ruleDto.getNumber());
				}
			}
		}

		// Uses the same ascending-size ordering as the right scopes.
		Map<String, Set<String>> sortMap = Maps.newLinkedHashMap();
		leftMemberScope.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().size()))
				.forEachOrdered(e -> sortMap.put(e.getKey(), e.getValue()));
		return sortMap;
	}

	/**
	 * 设置公式成员
	 *
	 * @param dtos
	 *            公式对象
	 * @param leftMembers
	 *            左式
	 * @param rightMembers
	 *            右式
	 * @param modelCache
	 *            单个模型的成员缓存
	 */
	private void setFormulaMember(List<RuleDto> dtos, Map<Long, List<FormulaMemberDto>> leftMembers, Map<Long, List<RuleRightItemDto>> rightMembers,
			IModelCacheHelper modelCache) {
		// One load covers the rows of all rules passed in.
		QFilter qf = new QFilter("ruleid", "in", dtos.stream().map(RuleDto::getId).collect(Collectors.toSet()));
		String fieldFormula = "id,ruleid,isleft,memberkey,dimenstionjsonfix,dimenstionjsonvar";
		DynamicObject[] ruleDynamicObjectArray = BusinessDataServiceHelper.load("eb_bizrulesetacc", fieldFormula, qf.toArray());
		for (DynamicObject formulaDo : ruleDynamicObjectArray) {
			long ruleId = formulaDo.getLong("ruleid");
			String memberKey = formulaDo.getString("memberkey");
			String dimenstionJsonFix = formulaDo.getString("dimenstionjsonfix");
			// Rows with blank fixed JSON are ignored, and dimenstionjsonvar is loaded but not read
			// here.
			if (StringUtils.isNotBlank(dimenstionJsonFix)) {
				List<FormulaMemberDto> formulaMemberDtos = JSON.parseArray(dimenstionJsonFix,
						FormulaMemberDto.class);
				// A later left row for the same rule replaces an earlier one, while right rows
				// accumulate.
				if (formulaDo.getBoolean("isLeft")) {
					leftMembers.put(ruleId, formulaMemberDtos);
				} else {
					Map<String, Set<String>> refMemberMap = new LinkedHashMap<>();
					// 过滤预算期间中的期间变量、空编码及变量成员
					formulaMemberDtos = formulaMemberDtos.stream().filter(dto -> {
						boolean isBP = SysDimensionEnum.BudgetPeriod.getNumber().equals(dto.getDimNumber());
						boolean isPeriodVariable = dto.getVariable();
						boolean emptyNumber = StringUtils.isBlank(dto.getNumber());
						boolean isVar = dto.getNumber() != null && dto.getNumber().startsWith("@");
						return !isBP || !(isPeriodVariable || emptyNumber || isVar);
					}).collect(Collectors.toList());
					for (FormulaMemberDto formulaMemberDto : formulaMemberDtos) {
						// LinkedHashSet keeps formula order and merges duplicate numbers within a
						// dimension.
						refMemberMap.computeIfAbsent(formulaMemberDto.getDimNumber(), v -> new LinkedHashSet<>())
								.add(formulaMemberDto.getNumber());
					}

					RuleRightItemDto ruleRightItemDto = new RuleRightItemDto(memberKey, formulaMemberDtos, refMemberMap);
					// When an account member is found, its dataset becomes the item's dataset;
					// otherwise listRule later fills in the rule's dataset.
					FormulaMemberDto targetFormulaMemberDto = LambdaUtils.getTarget(formulaMemberDtos, item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
					if (targetFormulaMemberDto != null) {
						ruleRightItemDto.setDataSetId(modelCache.getMember(SysDimensionEnum.Account.getNumber(), targetFormulaMemberDto.getNumber()).getDatasetId());
					}

					rightMembers.computeIfAbsent(ruleId, e->new ArrayList<>(10)).add(ruleRightItemDto);
				}
			}
		}
	}

	/**
	 * 设置公式的偏移量设置
	 *
	 * @param obj obj
	 */
	private void setOffsetMap(RuleDto obj) {
		// periodOffset is JSON that maps a right member key to a period variable id.
		if (StringUtils.isNotBlank(obj.getPeriodOffset())) {
			// 右侧变量偏移
			 Map<String, Long> periodoffsetMap = JsonUtils.readValue(obj.getPeriodOffset(), new TypeReference<Map<String, Long>>() {});
			 if (periodoffsetMap.isEmpty()) {
			  	return;
			 }
			Collection<Long> varIds = periodoffsetMap.values();
			// Variables that are not found are skipped, so their member keys get no offset.
			Map<Object, DynamicObject> varMap = BusinessDataServiceHelper.loadFromCache(varIds.toArray(), "eb_periodvariable");
			Map<String, Integer> offsetMap = new HashMap<>(16);
			// For example, {"k1": 5} with variable 5 having offset -1 gives offsetMap {"k1": -1}.
			periodoffsetMap.forEach((k, v) -> {
				DynamicObject varDo = varMap.get(v);
				if (varDo != null) {
					offsetMap.put(k, varDo.getInt("offset"));
				}
			});
			// When nothing resolves, the rule's offset map is not set, and listRule then skips the
			// offset step.
			if (!offsetMap.isEmpty()) {
				obj.setOffsetMap(offsetMap);
			}
		}
	}

	/**
	 * Builds one RuleFunction per row through the factory, using the key, info string and type,
	 * then tags it with its rule id for grouping in listRule.
	 */
	private List<RuleFunction> queryFunctionByRuleId(Collection<Long> ids) {
		List<RuleFunction> functions = new ArrayList<>(ids.size());

		DynamicObject[] functionArr = BusinessDataServiceHelper.load("eb_rulefunctionsentity",
				"ruleid,functionshowstr,functionkey,functioninfostr,functiontype", new QFilter("ruleid", "in", ids).toArray());
		for (DynamicObject obj : functionArr) {
			RuleFunction ruleFunction = RuleFunctionFactory.getFunction(obj.getString("functionkey"), obj.getString("functionInfoStr"),
					obj.getString("functiontype"));
			ruleFunction.setBizRuleId(obj.getLong("ruleid"));
			ruleFunction.setFunctionShowStr(obj.getString("functionshowstr"));
			functions.add(ruleFunction);
		}

		return functions;
	}

}
