/*
 * Prepares the business rules of an OLAP request before calculation, through one shared instance.
 * initBizRules returns at once unless the request properties enable rule calculation. It then
 * picks a single source in priority order: preset formulas on the query, explicit rule ids, or the
 * REPORT_ID property, with the last two resolved by BizCalcQuery. Any failure while loading is
 * logged and rethrown as a business exception with code EB040050 and the cause's message, and the
 * time spent is logged in milliseconds.
 */
package kd.epm.eb.olap.impl.execute;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.rule.IKDBizRule;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

import org.apache.commons.collections4.CollectionUtils;

public class BizRuleManager {
	private final static BizRuleManager instance = new BizRuleManager();
	private final static Log log = LogFactory.getLog(BizRuleManager.class);

	public static BizRuleManager getInstance() {
		return instance;
	}

	private BizRuleManager() {
	}

	/**
	 *查询规则结果，在计算之前注入规则
	 */
	public void initBizRules(IKDOlapRequest request, IKDCube cube) {
	    boolean isCalcBizRule = PropertyUtils.isCalcBizRule(request.getProperties());
		if (!isCalcBizRule) {
			return;
		}
		
		 // 需要前置处理的业务规则
        List<IKDBizRule> testFormulas = request.getOlapQuery().getPrefFormulas();
	    Set<Long> otherBizRuleIds = request.getOlapQuery().getBizRuleIds();
		IKDValue reportValue = request.getProperties().getPropertyValue( "REPORT_ID" );
		// REPORT_ID is parsed from its string form here, outside the try, so a non-numeric value
		// throws NumberFormatException rather than the wrapped error.
		Long reportId =((reportValue==null) ? null:Long.valueOf(reportValue.getString()));

		List<RuleDto> ruleDtos =  new ArrayList<>(1);

		List<IKDBizRule> prefFormulas = new ArrayList<IKDBizRule>(1);
		//beginTime
		long begin = System.nanoTime();
		try {
			// Preset formulas skip BizCalcQuery entirely and leave ruleDtos empty.
			if (testFormulas != null && !testFormulas.isEmpty()) {
				prefFormulas = testFormulas;
			} else if (!CollectionUtils.isEmpty(otherBizRuleIds)) {
				ruleDtos = BizCalcQuery.getInstance(request, cube, otherBizRuleIds).queryBizCalc();
			} else if (reportId != null && reportId !=0L){
				ruleDtos = BizCalcQuery.getInstance(request, cube, reportId).queryBizCalc();
			}
		} catch (Throwable ex) {
			log.error( ex);

			throw new KDBizException( new ErrorCode("EB040050", ResManager.loadResFormat("业务规则表达式解析错误(%1)", "BizRuleManager_0","epm-eb-olap", ex.getMessage())));
		}

		// Always set, so when no source applies or preset formulas were used, the query's formulas
		// become an empty list.
		request.getOlapQuery().setFormulas(ruleDtos);

		// 规则信息输出到info日志，error 只代表规则解析报错
		String bizruleLog = toStringBizRule(ruleDtos, prefFormulas);
		if (StringUtils.isNotEmpty(bizruleLog)) {
			log.info("budget-olap-log : bizruleinfo:\r\n" + bizruleLog);
		}

		long end = System.nanoTime();
        long duration = end - begin;
		log.info("budget-olap-log : end load calc rule. use = " + TimeUnit.NANOSECONDS.toMillis(duration) + "ms. size = " + request.getOlapQuery().getFormulas().size() );
	}

	private String toStringBizRule(List<RuleDto> formulas, List<IKDBizRule> metricFormulas) {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}

	/**
	 * Writes "scope:" and then each pair as first:second with no separator between pairs, ending
	 * with CRLF; writes nothing when the list is null or empty.
	 */
	private void appendMemberExpr(StringBuilder sb,
			List<Pair<String, String>> memberExpressions) {
		if (memberExpressions != null && !memberExpressions.isEmpty()) {
			sb.append("scope:");
			for (Pair<String, String> memberExpression : memberExpressions) {
				sb.append(memberExpression.getValue0())
						.append(':')
						.append(memberExpression.getValue1());
			}
			sb.append("\r\n");
		}
	}
}
