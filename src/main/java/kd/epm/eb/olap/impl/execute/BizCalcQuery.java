/*
 * Turns the business rules tied to an OLAP request into formula objects ready for calculation.
 * queryBizCalc loads rules either by explicit ids or by the report template's direct links. It
 * drops rules whose left-hand member scope misses the request and rewrites each right-hand MDX so
 * that LinkValue calls into the rule's own dataset become plain member tuples. Rules whose left
 * side uses the ${account} placeholder are split into one copy per matching account. Each rule
 * then gets numeric metric scope, and Count placeholders are replaced with member counts, all by
 * mutating the rule objects in place.
 */
package kd.epm.eb.olap.impl.execute;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.olap.impl.ScopeBuilderImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.query.kd.mdx.MdxUtils;
import kd.epm.eb.olap.impl.utils.OlapUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BizCalcQuery {
	private static final Log log = LogFactory.getLog(BizCalcQuery.class);
	
	/**
	 * Placeholder in a rule's left MDX; when present, the rule is expanded once per account found
	 * in both the request and the rule's left scope.
	 */
	private static final String ACCOUNT_REPLACEMENT="${account}";

	//四表规则是否统计日志
	private final static boolean REPORT_QUERY_STAT = Boolean.parseBoolean(System.getProperty("eb_report_query_stat", "false"));


	private IModelCacheHelper modelCache;
	private IKDCube cube;
	private IKDOlapRequest request;
	/**
	 * Each constructor sets only one of reportId and bizruleIds; queryBizCalc checks bizruleIds
	 * first.
	 */
	private Long reportId;
	private Set<Long>  bizruleIds;
	

	public static BizCalcQuery getInstance(IKDOlapRequest request, IKDCube cube, Long reportId) {
		return new BizCalcQuery(request, cube, reportId);
	}

	public static BizCalcQuery getInstance(IKDOlapRequest request, IKDCube cube, Set<Long> bizruleIds) {
		return new BizCalcQuery(request, cube, bizruleIds);
	}


	private BizCalcQuery(IKDOlapRequest request, IKDCube cube, Set<Long> bizruleIds) {
		this.request = request;
		this.cube = cube;
		this.modelCache = cube.getModelCache();
		this.bizruleIds = bizruleIds;
	}
	
	private BizCalcQuery(IKDOlapRequest request, IKDCube cube, Long reportId) {
		this.request = request;
		this.cube = cube;
		this.modelCache = cube.getModelCache();
		this.reportId =  reportId;
	}
	

	/**
	 * 四表规则 需要过滤规则范围，并解析出mdx
	 * @return
	 */
	public List<RuleDto> queryBizCalc() {
		List<RuleDto> ruleDtos = new ArrayList<>(10);

		// Explicit rule ids win over the report; with neither a non-empty id set nor a positive
		// report id, the result is an empty list.
		if (CollectionUtils.isNotEmpty(bizruleIds)) {
			//按传入的规则ids加载规则
			ruleDtos = RuleService.getInstance().listRule(null, true, bizruleIds);
		} else if (reportId != null && reportId > 0) {
			//根据报表id 查询出关联的规则并加载
			Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);
			ruleDtos = RuleService.getInstance().listRule(null, true, templateRuleIds);
			log.info("执行报表关联的规则：" + JSON.toJSONString(ruleDtos.stream().map(RuleDto::getNumber).collect(Collectors.toSet())));
			// Writes a statistics record only when the eb_report_query_stat system property is
			// true.
			addNewLog(modelCache.getModelobj().getId(), reportId, ruleDtos);
		}

		if (CollectionUtils.isNotEmpty(ruleDtos)) {
			// Narrows each rule's left member sets to the request's members in place, and removes
			// rules left with an empty dimension.
			filterRuleByScope(ruleDtos, request.getRefMember());
		}
		List<RuleDto> ruleList = new ArrayList<>(10);
		if (CollectionUtils.isNotEmpty(ruleDtos)){
			// The request's account members, later intersected with each rule's left accounts to
			// decide ${account} expansion.
			Set<String> accountNumbers = request.getRefMember().get(SysDimensionEnum.Account.getNumber());
			for (RuleDto ruleDto : ruleDtos) {
				//LinkValue(" ”中间的数据集参照规则所在数据集取值	比如规则在 SET 中 会变成 	LinkValue("SET","YSZB:
				ruleDto.setDataSetId( request.getOlapQuery().getDatasetId());
				String leftDataSetNumber = modelCache.getDataSetNumberByDataSet(ruleDto.getDataSetId());
				
				//收集右侧表达式中科目所在的数据集
				Set<String> rightDataSetNumbers = new HashSet<>(2);
				Map<String, Map<String, Set<String>>> rightMembers = ruleDto.getRightMembers();
				String accountDimNumber = SysDimensionEnum.Account.getNumber();
				// For each right-hand item, records the dataset of its first account member,
				// skipping items without accounts, unknown members and blank dataset numbers.
				rightMembers.forEach((memberKey, itemScope) -> {
					
					Set<String> itemAccountNumbers = itemScope.get(accountDimNumber);
					if(CollectionUtils.isNotEmpty(itemAccountNumbers)) {
						Member member = modelCache.getMember(accountDimNumber, itemAccountNumbers.iterator().next());
						
						if (member != null) {
							String dataSetNumber = modelCache.getDataSetNumberByDataSet(member.getDatasetId());
							if ( StringUtils.isNotBlank(dataSetNumber) ){
								rightDataSetNumbers.add( dataSetNumber );
							}
						}
					} 
				});
				
				
				String mdxLeft = ruleDto.getMdxLeft();
				String mdxRight = ruleDto.getMdxRight();
				
				// Example: with left dataset DS1, LinkValue("DS1","m") becomes (m), while
				// LinkValue("DS2","Value(m)") becomes LinkValue("DS2","m").
				String sameDataSetPrefix = "LinkValue(\"" + leftDataSetNumber +"\",\"";
				
				//与规则所在数据集相同的LinkValue去掉数据集参数，只保留成员；其余LinkValue去掉成员外的Value( )包裹
				String[] items = StringUtils.splitByWholeSeparator(mdxRight, "LinkValue" );
				StringBuilder sb = new StringBuilder();
				// splitByWholeSeparator drops the empty token before a leading LinkValue, so item
				// 0 is plain text only when the expression does not start with LinkValue.
				boolean firstIsText= true;
				if (mdxRight.startsWith("LinkValue"))
					firstIsText = false;
				for (int i = 0; i < items.length; i++) {
					String item = items[i];
					
					if( i == 0 &&  firstIsText){
						sb.append(item);
						continue;
					}
					// Splitting removed the separator, so it is put back before the prefix is
					// matched.
					item = "LinkValue"+item;
					String  newItem = StringUtils.replace(item,sameDataSetPrefix,"(");
					
					// A changed item means the prefix matched the rule's own dataset; only then is
					// each quote before a closing parenthesis removed.
					if( ! item.equals(newItem)){
						newItem = StringUtils.replace( newItem,"\")",")");
					}else {
						// Items that point at another dataset keep LinkValue but lose the Value( )
						// wrapper around the member text; only the first occurrence in the item is
						// changed.
						if(newItem.contains("\"Value(")){
							newItem = newItem.replaceFirst("\"Value\\(","\"");
							newItem = newItem.replaceFirst("\\)\"","\"");
						}
					}
					sb.append(newItem );
				}
				// The rewrite happens before splitting, so the per-account copies below inherit
				// the new right-hand MDX.
				ruleDto.setMdxRight(sb.toString());
				
				//通过左侧表达式的科目维度成员 由mdx之后，来判断是否需要拆分
				Set<String> tempSet = new HashSet<>( accountNumbers );
				Set<String> accountMemberSet = ruleDto.getLeftMembers().get( accountDimNumber );
				tempSet.retainAll( accountMemberSet);
				
				//如果左侧表达式 中出现科目替换符${account}  就需要动态拆分。
				if ( StringUtils.contains(mdxLeft, ACCOUNT_REPLACEMENT)) {
					int index =0;
					// One copy is made per shared account, so an empty intersection yields no rule
					// at all; a rule without the placeholder is kept unchanged.
					for (String accountNumber : tempSet) {
						//获取科目的mdx数据
						String mdxString = getMdxString(accountNumber);
							
						RuleDto obj = new RuleDto();
						try {
							BeanUtils.copyProperties(obj , ruleDto  );
						} catch (Exception e) {
							log.error("对象复制异常",e);
						}
						// Copies are numbered by suffix; for example, rule R1 with two accounts
						// becomes R10 and R11, and HashSet order decides which account gets which
						// suffix.
						obj.setNumber(obj.getNumber()+index++);
						//科目拆分后，替换符号替换成科目mdx数值
						obj.setMdxLeft( StringUtils.replace(mdxLeft, ACCOUNT_REPLACEMENT, mdxString));
						// The placeholder is also replaced on the right side, which the copy took
						// from the already rewritten ruleDto.
						obj.setMdxRight( StringUtils.replace(obj.getMdxRight(), ACCOUNT_REPLACEMENT, mdxString));
						ruleList.add(obj);
					}
				}else {
					ruleList.add(ruleDto);
				}
			}
		}
		
		// Runs after splitting, so metric scope and Count replacement apply to every copy.
		setMemberScope(ruleList);
		
		computeCountFunction(ruleList);
		
		return ruleList;
	}
	
	
	/**
	 * 返回科目维度成员的mdx字符串：维度简码.成员长编码mdx
	 * @param accountNumber
	 * @return
	 */
	private String getMdxString(String accountNumber){
		// Builds a reference of the form account short code, '.', then the MDX of the member's
		// long number; the account must exist in the model cache.
		Member  member = modelCache.getMember(SysDimensionEnum.Account.getNumber(),
				accountNumber);
		
		//获取维度简码
		String dimHeadStr =OlapUtils.handlerDimShortNum(SysDimensionEnum.Account.getShortNumber());
		
		//获取科目mdx
		String mdxLongNumber =   MemberServiceHelper.getMdx(member.getLongNumber()) ;
		
		return dimHeadStr
				+'.'
				+ mdxLongNumber;
	}
	

	/**
	 * 过滤掉不满足条件的规则
	 */
	private void filterRuleByScope(List<RuleDto> dtos, Map<String, Set<String>> queryRefMember) {
		// Removal goes through the iterator, so the list can shrink while it is walked.
		Iterator<RuleDto> iterator = dtos.listIterator();
		while (iterator.hasNext()) {
			RuleDto dto = iterator.next();
			boolean isremove = false;
			Map<String, Set<String>> leftRefMembers = dto.getLeftMembers();
			for (Map.Entry<String, Set<String>> entry : leftRefMembers.entrySet()) {
				String dimNumber = entry.getKey();
				Set<String> currentPojoRefMembers = entry.getValue();
				Set<String> queryRefMembers = queryRefMember.get(dimNumber);
				if (queryRefMembers != null) {
					// Narrows the rule's own set in place; dimensions absent from the request
					// leave the rule's set as it is.
					currentPojoRefMembers.retainAll(queryRefMembers);
				}
				if (currentPojoRefMembers.isEmpty()) {// 如果成员范围为空，整个叉乘范围为空了，则直接end。
					isremove = true;
					break;
				}
			}
			if (isremove) {
				iterator.remove();
			}
		}
	}

	/**
	 * 设置 计算范围 scope
	 */
	private void setMemberScope(List<RuleDto>  ruleDtos) {
		// One builder is reused for every dimension and cleared with setLength(0) before each one.
		StringBuilder mdxStr = new StringBuilder();
		for (RuleDto ruleDto :ruleDtos) {
			ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
			Map<String, Set<String>> leftMembers =ruleDto.getLeftMembers();
			String metricDimNumber = SysDimensionEnum.Metric.getNumber();
			// When the rule names no metric, it gets the request's metric members filtered to
			// numeric data types, and this entry stays on the rule.
			if ( ! leftMembers.containsKey(metricDimNumber) ) {
				Set<String> metricNumberSet = request.getRefMember().get(SysDimensionEnum.Metric.getNumber());
				Set<String> numberMember = modelCache.getMembers(metricDimNumber).stream().filter(e-> MetricDataTypeEnum.isNumber(e.getDatatype())).map(BaseCache::getNumber).collect(Collectors.toSet());
				Set<String> filterSet = metricNumberSet.stream().filter(numberMember::contains).collect(Collectors.toSet());
				leftMembers.put(metricDimNumber,filterSet);
				log.info("公式范围内没有度量，过滤出请求里的数值度量放进来:"+ JSON.toJSONString(filterSet));
			}
			leftMembers.forEach((k,v)-> {
				// Every dimension except Account gets a braced member set, added under the
				// dimension's short number.
				if(! SysDimensionEnum.Account.getNumber().equals(k)){
					Dimension dimension = modelCache.getDimension(k);
					mdxStr.setLength(0);
					String dimShortNum = OlapUtils.handlerDimShortNum( dimension.getShortNumber());
					mdxStr.append('{');
					boolean isMetric = SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber());
					for( String number : v){
						// Metric members with a non-numeric data type are skipped, even when the
						// rule lists them.
						if(isMetric){
							Member metricMember = modelCache.getMember(dimension.getNumber(),number);
							if(!MetricDataTypeEnum.isNumber(metricMember.getDatatype())){
								log.info("跳过非数值类型的度量成员：" + number);
								continue;
							}
						}
						MdxUtils.appendMember(mdxStr,dimShortNum,number);
					}
					// Removes the last character written after the members when at least one
					// member was written; with none, the result is {}.
					if(mdxStr.length()>1) {
						mdxStr.setLength(mdxStr.length()-1);
					}
					mdxStr.append('}');
					scopeBuilder.addExpression(dimension.getShortNumber(),mdxStr.toString() );
				}
			});
			scopeBuilder.setName( ruleDto.getNumber() );
		}
	}
	
	
	/**
	 * For each rule with Count functions, builds the exact placeholder text
	 * Count(dim!!member_range!member_range...) and replaces it in the right MDX with the total
	 * number of members that the conditions cover in the dataset's view for that dimension.
	 */
	private void computeCountFunction( List<RuleDto>  ruleList ) {
		if(  CollectionUtils.isEmpty(ruleList) ) {
			return;
		}
		
		StringBuilder   stringBuilder = new StringBuilder();
		for( RuleDto  ruleDto : ruleList) {
			Map<String, Long> viewIds = modelCache.getViewsByDataSet(ruleDto.getDataSetId());
			
			List<RuleFunction> functions = ruleDto.getFunctions();
			if( CollectionUtils.isEmpty(functions) ) {
				continue;
			}
			Map<String, Integer>  replaceInfo = new HashMap<>(16);
			for(IRuleFunction  ruleFunction: functions ) {
				if( ruleFunction.getFunctionName().equals( RuleFunctionEnum.Count.getName() )  ) {
					
					String dimNum = (String) ruleFunction.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
					Long viewId = viewIds.get(dimNum);
					//拼出 Count(维度!!成员_范围!成员_范围...) 形式的占位串，替换为成员数
					int count = 0; 
					// Example: dimension Entity with conditions (E1, 2) and (E2, 0) gives
					// Count(Entity!!E1_2!E2_0), which is replaced by the sum of both member
					// counts.
					stringBuilder.append("Count(")
						.append(dimNum).append("!!");
					String membRange = (String) ruleFunction.getValue(FunctionItemEnum.DIMEMBERRANGE.getKey());
					// The range value is a Base64-serialized list of member conditions; each
					// condition's range must parse as an integer.
					List<MemberCondition> memberConditions = (List<MemberCondition>)SerializationUtils.deSerializeFromBase64(membRange );
					for( MemberCondition condition : memberConditions) {
						String membNum = condition.getNumber()   ;
						String range =  condition.getRange();
						
						stringBuilder.append(membNum) .append('_') .append(range).append('!');
						//层级内所有成员数
						count += modelCache.getMember(dimNum, viewId, membNum,  Integer.parseInt(range)).size();
					}
					// Turns the trailing '!' into the closing parenthesis; the builder is then
					// cleared for the next function.
					stringBuilder.setCharAt(stringBuilder.length()-1, ')' );
					replaceInfo.put(stringBuilder.toString(), count);
					stringBuilder.setLength(0);
				}
			}
			// Each placeholder is replaced everywhere it appears in this rule's right MDX.
			if( ! replaceInfo.isEmpty()  ) {
				String mdxStr = ruleDto.getMdxRight();
				for( Map.Entry<String, Integer>  entry : replaceInfo.entrySet()) {
					mdxStr = mdxStr.replace(entry.getKey(), entry.getValue().toString());
				}
				ruleDto.setMdxRight(mdxStr);
			}
		}
	}

	/**
	 * When eb_report_query_stat is true, records one eb_rule_instance entry for a report run. All
	 * loaded rules are counted as synchronous and none as asynchronous, and reltemplate lists the
	 * numbers of the templates in the model linked to any of these rules.
	 */
	private void addNewLog(long modelId, long templateId, List<RuleDto> ruleDtos) {

		if (REPORT_QUERY_STAT) {
			Set<Long> ruleIds= ruleDtos.stream().map(RuleDto::getId)
					.collect(Collectors.toSet());

			SqlBuilder sql = new SqlBuilder();
			sql.append("select d.fbizrule as ruleid, t.fnumber as templatenumber from t_eb_leafbizruletempdis d", new Object[0])
					.append(" inner join t_eb_template t on t.fid=d.ftemplate", new Object[0])
					.append(" where", new Object[0])
					.append(" t.fmodelid = ? ", new Object[]{modelId})
					.append(" and", new Object[0])
					.appendIn("d.fbizrule", ruleIds.toArray());
			Set<String> tempSet= Sets.newHashSet();

			// try-with-resources closes the DataSet once its rows have been read.
			try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgBaseConstant.epm, sql)) {
				for (Row row : ds) {
					String templatenumber = row.getString("templatenumber");
					tempSet.add(templatenumber);
				}
			}
			DynamicObject dymLog = BusinessDataServiceHelper.newDynamicObject("eb_rule_instance");
			dymLog.set("model", modelId);
			dymLog.set("template", templateId);
			dymLog.set("exetype", "2");
			dymLog.set("creator", UserUtils.getUserId());
			dymLog.set("createtime", new Date());
			dymLog.set("rulecount", ruleDtos.size());
			dymLog.set("synccount", ruleDtos.size());
			String syncrule = ruleDtos.stream().map(RuleDto::getNumber).collect(Collectors.joining(","));

			dymLog.set("syncrule", syncrule);
			dymLog.set("asynccount", 0);
			dymLog.set("executestatus", "2");

			String reltemplate = tempSet.stream().collect(Collectors.joining(","));
			dymLog.set("reltemplate", reltemplate);
			SaveServiceHelper.save(new DynamicObject[]{dymLog});
		}
	}
	
}
