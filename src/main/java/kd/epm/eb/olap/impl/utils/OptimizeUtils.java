/*
 * Decides, per query dimension, whether an OLAP query can be pinned to a single default member,
 * and records that choice as properties on the query config. optimizeParam gathers three things:
 * the request's member numbers per dimension, the members referenced by calculations, and whether
 * any referenced metric does not aggregate. It then passes each candidate dimension to
 * optimizeDimension, which drops dimensions that rules or dated data types constrain and asks
 * checkHasOnlyMember for the member to use. The static getRefMemberByCalc builds a per-dimension
 * map of members referenced by rule scopes, right-hand members, month offsets and pref rules. The
 * isHierarchy overloads turn tree mode off for the Entity dimension.
 */
package kd.epm.eb.olap.impl.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.constant.OlapConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.rule.IKDBizRule;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.query.kd.param.IParamConfig;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class OptimizeUtils {
	
	/**
	 * Returns a new instance on each call; the class has no fields, so no state is carried between
	 * calls.
	 */
	public static OptimizeUtils get() {
		return new OptimizeUtils();
	}
	
	/**
	 * Does nothing if any argument is null; its only output is the tags optimizeDimension writes
	 * into config's properties.
	 */
	public void optimizeParam(final QueryParameter parameter, final IKDOlapRequest request, final IParamConfig config, final IKDCube cube) {
		if(parameter == null || request == null || config == null || cube == null) {
			return ;
		}
		boolean hasOrg = optimizeDefaultMember(parameter, request, config);
		boolean hasNotAggMetric = hasNotAggMetric(request, cube);
		List<kd.epm.eb.common.cache.impl.Dimension> dimensions = request.getOlapQuery().getUseDimensions();
		Map<String, Set<String>> reqMembers = getReqMembers(request);
		Map<String, Set<String>> calcMembers = request.getRefMemberByCalc(cube, true);
		
		Set<String> relDims = request.getOlapQuery().getRelation().getRelDims();
		
		// optimizeDefaultMember returns false on every path, so two dimensions are reserved. With
		// 6 used dimensions, optimizeSize starts at 4. Each success lowers it and work stops once
		// it reaches 1, so at most 3 dimensions get a default member.
		final int fixOptimizeSize = hasOrg ? 3 : 2;
		int optimizeSize = dimensions.size() - fixOptimizeSize;
		for(kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
			// Entity and Account are never pinned, and neither is any dimension whose short number
			// is among the query's relation dimensions.
			if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
					|| SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
				continue;
			}
			if(relDims != null && relDims.contains(dimension.getShortNumber())) {
				continue;
			}
			
			if(optimizeSize > 1) {
				boolean re = optimizeDimension(dimension, parameter, request, config, calcMembers, reqMembers, cube, hasNotAggMetric);
				if(re) {
					optimizeSize--;
				}
			}
		}
	}

	/**
	 * Returns false whether or not the arguments are null.
	 */
	private boolean optimizeDefaultMember(final QueryParameter parameter, final IKDOlapRequest request, final IParamConfig config) {
		if(parameter == null || request == null || config == null) {
			return false;
		}
		return false;
	}
	
	/**
	 * True when any member referenced on the Metric dimension is in the model's set of
	 * non-aggregating members; a missing Metric entry counts as empty. checkHasOnlyMember uses
	 * this to refuse a root member.
	 */
	private boolean hasNotAggMetric(final IKDOlapRequest request, final IKDCube cube) {
		Set<String> notAggMetric = MemberServiceHelper.getNotAggMember(cube.getModelCache().getModelobj().getId(), cube.getModelCache());
		Map<String, Set<String>> refMembers = request.getRefMember();
		Collection<String> refMetric = CollectionUtils.emptyIfNull(refMembers.get(SysDimensionEnum.Metric.getNumber()));
		for(String metric : refMetric) {
			if(notAggMetric.contains(metric)) {
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Returns a plain empty map when request or cube is null, or when the query has neither
	 * formulas nor pref formulas. Otherwise it returns an unmodifiable map from dimension number
	 * to member numbers, merged from every formula and pref rule; hasScope decides whether each
	 * formula's left-hand members are included.
	 */
	public static Map<String, Set<String>> getRefMemberByCalc(IKDOlapRequest request , IKDCube cube, boolean hasScope){
		Map<String, Set<String>> refMembers = new HashMap<>(); 
		if(request == null || cube == null) {
			return refMembers;
		}
		if(request.getOlapQuery().getFormulas() == null || request.getOlapQuery().getFormulas().isEmpty()) {
			if(request.getOlapQuery().getPrefFormulas() == null || request.getOlapQuery().getPrefFormulas().isEmpty()) {
				return refMembers;
			}
		}
		
		Map<String, Set<String>> requestRefMember = request.getRefMember();
		// offsets[0] tracks the most negative month offset seen and offsets[1] the largest
		// non-negative one; both start at 0, meaning no shift in that direction.
		int [] offsets = new int[2];
		for(RuleDto formula : CollectionUtils.emptyIfNull(request.getOlapQuery().getFormulas())) {
			getOffset(offsets, formula);
			
			put2RefMemberByScope(hasScope, refMembers, formula);
			
			put2RefMemberByMember(refMembers, formula);
		}
		// Budget periods are widened only when some formula shifts by a non-zero offset.
		if(offsets[0] != 0 || offsets[1] != 0) {
			put2RefMemberByOffSet(refMembers, requestRefMember, offsets);
		}
		put2RefMemberByPrefRule(request, refMembers);
		return Collections.unmodifiableMap(refMembers);
	}
	
	/**
	 * Adds FY-prefixed budget period numbers that span the requested years, widened by the offsets
	 * after converting them from months to whole years.
	 */
	private static void put2RefMemberByOffSet(Map<String, Set<String>> refMembers,
											  Map<String, Set<String>> requestRefMember, int[] offsets ) {
		Set<String> requestBPMembers = requestRefMember.get(SysDimensionEnum.BudgetPeriod.getNumber());
		int max = 0;
		int min = Integer.MAX_VALUE;
		if(requestBPMembers != null && requestBPMembers.size() > 0){
			for(String number : requestBPMembers){
				int year = 0;
				try{
					// Characters 2 to 5 are read as the year, matching the "FY" + year form built
					// below; members whose slice is not numeric are skipped.
					year = Integer.parseInt(number.substring(2, 6));
					if(year > max)
						max = year;
					if(min > year)
						min = year;
				}catch(NumberFormatException e){

				}
			}
		}
		// The set is created even when the loop below adds nothing.
		Set<String> refBPMembers = refMembers.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), k -> new HashSet<>());
		// Example: requested FY2023 and FY2024 with offsets -13 and 5 give floorDiv(-13, 12) = -2
		// and ceil(5 / 12.0) = 1, so FY2021 through FY2025 are added. If no requested year parsed,
		// min stays Integer.MAX_VALUE and max stays 0, so no year is added.
		for(int i = min + Math.floorDiv(offsets[0], 12); i <= max + Math.ceil(offsets[1] / 12.0f); i++){
			refBPMembers.add("FY" + i);
		}
	}
	
	/**
	 * Adds every member number of each dimension referenced by each pref rule; rules with no
	 * referenced dimensions contribute nothing.
	 */
	private static void put2RefMemberByPrefRule(IKDOlapRequest request, Map<String, Set<String>> refMembers ) {
		List<IKDBizRule> prefFormulas = request.getOlapQuery().getPrefFormulas();
		if(prefFormulas == null) {
			return ;
		}
		for(IKDBizRule kdbizRule : prefFormulas){
			List<kd.epm.eb.common.model.Dimension> refDimension = kdbizRule.getRefDimension();
			if(refDimension != null){
				for(kd.epm.eb.common.model.Dimension dimension : refDimension){
					Set<String> memberNums = refMembers.computeIfAbsent(dimension.getNumber(), k -> new HashSet<>());
					List<String> membNums = dimension.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
					memberNums.addAll(membNums);
				}
			}
		}

	}
	
	/**
	 * Merges the formula's union page right members into the shared map, creating a set for each
	 * dimension not yet present.
	 */
	private static void put2RefMemberByMember(Map<String, Set<String>> refMembers, RuleDto formula) {
		Map<String, Set<String>> rightRefOnlySelfMembers = formula.getUnionPageRightMembers();
		rightRefOnlySelfMembers.forEach((k,v) -> refMembers.computeIfAbsent(k, a -> new HashSet<>()).addAll(v));
	}
	
	/**
	 * Left-hand members are merged only when hasScope is set.
	 */
	private static void put2RefMemberByScope(boolean hasScope, Map<String, Set<String>> refMembers, RuleDto formula) {
		if(hasScope) {
			Map<String, Set<String>> leftRefMembers = formula.getLeftMembers();
			leftRefMembers.forEach((k,v) -> refMembers.computeIfAbsent(k, a -> new HashSet<>()).addAll(v));
		}
	}
	
	/**
	 * Widens offsets with each value in the formula's offset map. Starting from zeros, values -3,
	 * 2 and -12 leave offsets[0] = -12 and offsets[1] = 2.
	 */
	private static void getOffset(int[] offsets, RuleDto formula) {
		Map<String, Integer> offsetMap = formula.getOffsetMap();
		if(MapUtils.isNotEmpty(offsetMap)) {
			Collection<Integer> values = offsetMap.values();
			for(Integer value : values){
				if(value >= 0){
					offsets[1] = Math.max(offsets[1], value);
				} else {
					offsets[0] = Math.min(offsets[0], value);
				}
			}
		}
	}
	
	/**
	 * Returns true only when a default member was found and written to config's properties. When
	 * refMembers is non-null, Metric is never pinned. A dimension referenced by calculations
	 * qualifies only if it references exactly one member that covers every requested member, for
	 * example ref {A} with request {A} or with no request.
	 */
	private boolean optimizeDimension(kd.epm.eb.common.cache.impl.Dimension dimension, final QueryParameter parameter, final IKDOlapRequest request, final IParamConfig config, final Map<String, Set<String>> refMembers, final Map<String, Set<String>> reqMembers, final IKDCube cube, boolean hasNotAggMetric) {
		if(dimension == null || parameter == null || request == null || config == null || cube == null) {
			return false;
		}
		
		Set<String> refMemberNums = null;
		Set<String> reqMemberNums = reqMembers.get(dimension.getNumber());
		if(refMembers != null) {
			refMemberNums = refMembers.get(dimension.getNumber());
			if(SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
				return false;
			}
			if(refMemberNums == null || refMemberNums.isEmpty()) {
			} else if(refMemberNums.size() == 1) {
				if(refMemberNums.containsAll(CollectionUtils.emptyIfNull(reqMemberNums))) {//公式引用成员包含请求成员
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		//引用的数据类型成员中存在带起始日期的成员时不优化
		if(SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
			Set<String> allRefMembers = request.getRefMember().get(SysDimensionEnum.DataType.getNumber());
			if(allRefMembers != null) {
				// Looks at all DataType members the request references, not only those referenced
				// by formulas.
				List<kd.epm.eb.common.cache.impl.Member> dataTypes = cube.getModelCache().getMembers(SysDimensionEnum.DataType.getNumber(), allRefMembers);
				if(dataTypes != null) {
					dataTypes = dataTypes.stream().filter(p -> p.getDatestart() != null).collect(Collectors.toList());
					if(dataTypes != null && !dataTypes.isEmpty()) {
						return false;
					}
				}
			}
		}
		
		boolean re = false;
		DefaultMember defaultMember = checkHasOnlyMember(dimension.getNumber(), request, config, cube, refMemberNums, reqMemberNums, hasNotAggMetric);
		if(defaultMember != null) {
			// The flag is set under both the long and the short dimension number, so it can be
			// found by either key.
			String dimTag = "OPTIMIZE_TAG_" + dimension.getNumber();
			config.getProperties().setPropertyValue(dimTag, KDValue.valueOf(OlapConstant.OPTIMIZE_VALUE_TRUE));
			
			String shortDimTag = "OPTIMIZE_TAG_" + dimension.getShortNumber();
			config.getProperties().setPropertyValue(shortDimTag, KDValue.valueOf(OlapConstant.OPTIMIZE_VALUE_TRUE));
			
			String defMemberTag = "DEF_MEMBER_NUM_" + dimension.getNumber();
			config.getProperties().setPropertyValue(defMemberTag, KDValue.valueOf(defaultMember.getNumber()));
			// id and mdx are null when checkHasOnlyMember picked a root member, and then only the
			// number tag is written.
			if(defaultMember.getId() != null) {
				String defMemberIdTag = "DEF_MEMBER_ID_" + dimension.getNumber();
				config.getProperties().setPropertyValue(defMemberIdTag, KDValue.valueOf(defaultMember.getId()));
			}
			if(defaultMember.getMdx() != null) {
				String defMdxMemberTag = "DEF_MEMBER_MDX_NUM_" + dimension.getNumber();
				config.getProperties().setPropertyValue(defMdxMemberTag, KDValue.valueOf(defaultMember.getMdx()));
			}
			re = true;
		}
		return re;
	}
	/**
	 * Unions the member numbers each query lists per dimension. A dimension for which a query
	 * returns null members is skipped for that query, and a dimension never listed is absent from
	 * the map.
	 */
	private Map<String, Set<String>> getReqMembers(final IKDOlapRequest request) {
		Map<String, Set<String>> memberNumMap = Maps.newHashMapWithExpectedSize(32);
		for(IKDQuery query : request.getOlapQuery().getQueries()) {
			for(kd.epm.eb.common.model.Dimension dimension : query.getDimension()) {
				Set<String> tmpSet = query.getMemberNums(dimension.getNumber());
				if(tmpSet == null) {
					continue;
				}
				Set<String> memberSet = memberNumMap.computeIfAbsent(dimension.getNumber(), f->Sets.newHashSetWithExpectedSize(200));
				memberSet.addAll(tmpSet);
			}
		}
		return memberNumMap;
		
	}

	/**
	 * Returns a member only when exactly one member is requested for the dimension and, if
	 * formulas reference this dimension, that member is among the referenced ones. A leaf yields
	 * id, number and mdx, except a non-aggregating Metric leaf, which gives null. A root member
	 * yields only its number, and only when no referenced metric is non-aggregating and no formula
	 * references the dimension. Missing or intermediate members give null.
	 */
	private DefaultMember checkHasOnlyMember(String dimensionNumber, IKDOlapRequest request, IParamConfig config, IKDCube cube, Set<String> refMemberNums, Set<String> reqMemberNums, boolean hasNotAggMetric) {
		if(dimensionNumber == null || request == null || config == null || cube == null ) {
			return null;
		}
		DefaultMember defaultMember = null;
		if(reqMemberNums != null && reqMemberNums.size() == 1) {
			String tmpNumber = reqMemberNums.iterator().next();
			if(refMemberNums != null) {
				if(!refMemberNums.contains(tmpNumber)) {
					return null;
				}
			}
			// The lookup uses the view id the query maps to this dimension number.
			Long viewId = request.getOlapQuery().getViews().get(dimensionNumber);
			kd.epm.eb.common.cache.impl.Member member = cube.getModelCache().getMember(dimensionNumber, viewId, tmpNumber);
			if(member == null) {
			} else if(member.isLeaf()) {
				
				if(SysDimensionEnum.Metric.getNumber().equals(dimensionNumber)) {
					if(!member.hasAgg()) {//不参与优化公式
						return null;
					}
				}
				
				defaultMember = new DefaultMember();
				defaultMember.setId(String.valueOf(member.getId()));
				defaultMember.setNumber(member.getNumber());
				defaultMember.setMdx(member.mdxNumber());
			} else if(member.getParentId() == null || member.getParentId() == 0) {
				
				// A member counts as a root when its parent id is null or 0.
				if(hasNotAggMetric) {
					return null;
				}
				
				//公式未引用该维度成员
				if(refMemberNums == null || refMemberNums.isEmpty()) {
					defaultMember = new DefaultMember();
					defaultMember.setNumber(member.getNumber());
				}
			}
		}
		return defaultMember;
	}
	
	/**
	 * Holds the chosen member. All three fields start null, and only number is set when a root
	 * member is chosen.
	 */
	public static class DefaultMember {
		/** 成员编码*/
		private String number = null;
		public void setNumber(String number) {
			this.number = number;
		}
		public String getNumber() {
			return this.number;
		}
		
		/** 成员ID*/
		private String id = null;
		public void setId(String id) {
			this.id = id;
		}
		public String getId() {
			return this.id;
		}
		
		/** 成员MDX编码*/
		private String mdx = null;
		public void setMdx(String mdx) {
			this.mdx = mdx;
		}
		public String getMdx() {
			return this.mdx;
		}
		
	}
	
	/**
	 * Turns tree mode off when the dimension is Entity; any other dimension is left unchanged.
	 */
	public static void isHierarchy(kd.epm.eb.common.cache.impl.Dimension dimension) {
		if(dimension == null) {
			return ;
		}
		if(isHierarchy(dimension.getNumber())) {
			dimension.setTreeModel(false);
		}
	}
	
	/**
	 * Applies the same Entity rule to the model-level Dimension type.
	 */
	public static void isHierarchy(kd.epm.eb.common.model.Dimension dimension) {
		if(dimension == null) {
			return ;
		}
		if(isHierarchy(dimension.getNumber())) {
			dimension.setTreeModel(false);
		}
	}
	
	/**
	 * True only for the Entity dimension number; null gives false.
	 */
	public static boolean isHierarchy(String dimensionNumber) {
		return SysDimensionEnum.Entity.getNumber().equals(dimensionNumber);
	}

}
