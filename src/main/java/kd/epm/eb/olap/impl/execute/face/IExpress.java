/*
 * Defines the operations that each node of a parsed rule expression provides. A node can render
 * itself to MDX or to a relation key string within an Environment, build panels, and validate
 * itself against a CheckEnvironment. It can also narrow dimension ranges against an Evaluator. Two
 * defaults supply an ignore-marker range and an empty rule-enlarge result.
 */
package kd.epm.eb.olap.impl.execute.face;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public interface IExpress {

	/**
	 * 这个方法不应该出现
	 * @return
	 */
	default String toMdx(){
		// The no-argument form always fails with KDBizException, so callers must use
		// toMdx(Environment) unless an implementation overrides this.
		throw new KDBizException("deprecated method.");
	};
	
	/**
	 * @param env
	 * @return
	 */
	String toMdx(Environment env);

	/**
	 * 组成PanelList的方法。
	 * @param env
	 * @return
	 */
	List<ExprPanel> toPanel(PanelEnvironment env);
	
	/**
	 * 所有关系函数，为了保证环境完全相同，需要引入该环境维度范围
	 * 返回一个数值，以便于联系环境信息。
	 * @param env
	 * @return
	 */
	String toShrekString(Environment env);

	/**
	 * 验证错误
	 */
	void doCheck(CheckEnvironment environment);

	/**
	 * 分析范围。
	 * @param range 前续范围数据
	 * @param cube 数据源，非常关键。
	 * @return
	 */
	Map<String, Set<String>> analyzeRange(Map<String, Set<String>> range, Evaluator cube);
	
	default Map<String, Set<String>> createIgnoreRange() {
		Map<String, Set<String>> ignoreMap = Maps.newHashMapWithExpectedSize(1);
		// The marker is the key itself with a null value, so callers must test
		// containsKey("ignore"); get returns null whether or not the key is present.
		ignoreMap.put("ignore", null);
		return ignoreMap;
	}
 
	/**
	 * 规则放大，检查新屏障。
	 * @param cube
	 * @return
	 */
	default Set<String> checkRuleEnlarge(RuleEnlargeEvaluator cube){
		// Returns a fresh, empty, insertion-ordered set that callers may add to.
		return Sets.newLinkedHashSet();
	};
	
	@Override
	String toString();
}
