/*
 * Holds a rule together with a set of dimension numbers and the model cache, and exposes each
 * through plain getters and setters with no further logic.
 */
package kd.epm.eb.olap.impl.execute;

import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleEnlargeEvaluator {

	private RuleDto ruleDto;
	private IModelCacheHelper modelCache;
	private Set<String> dimNumbers;
	
	/**
	 * Stores the given references as they are, without null checks.
	 */
	public RuleEnlargeEvaluator(RuleDto ruleDto, Set<String> dimNumbers, IModelCacheHelper modelCache) {
		this.ruleDto = ruleDto;
		this.modelCache = modelCache;
		this.dimNumbers = dimNumbers;
	}

	public RuleDto getRuleDto() {
		return ruleDto;
	}

	public void setRuleDto(RuleDto ruleDto) {
		this.ruleDto = ruleDto;
	}

	public IModelCacheHelper getModelCache() {
		return modelCache;
	}

	public void setModelCache(IModelCacheHelper modelCache) {
		this.modelCache = modelCache;
	}

	public Set<String> getDimNumbers() {
		return dimNumbers;
	}

	public void setDimNumbers(Set<String> dimNumbers) {
		this.dimNumbers = dimNumbers;
	}
	

	
}
