/*
 * Carries the shared context for building rule expressions: a rule key with a counter for making
 * keys, the model cache, string-keyed maps of rule members and rule functions, and a member
 * property cache. Callers fill it through setters. The property cache is created on first read
 * from the model cache, so setModelCache must be called before getMemberPropCache.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;

public class PanelEnvironment {

    private String ruleKey;
    private int count;
    private IModelCacheHelper modelCache;
    Map<String, ReportShowBizRuleMemberBo> ruleMemberMap;
    private MemberPropCache memberPropCache;
    private Map<String, RuleFunction> functionMap;

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public Map<String, ReportShowBizRuleMemberBo> getRuleMemberMap() {
        return ruleMemberMap;
    }

    public void setRuleMemberMap(Map<String, ReportShowBizRuleMemberBo> ruleMemberMap) {
        this.ruleMemberMap = ruleMemberMap;
    }

    public MemberPropCache getMemberPropCache() {
        if (memberPropCache == null) {
            // Resolved once from the model id and then kept, so later changes to the model cache
            // do not refresh it.
            memberPropCache = MemberPropCacheService.getOrCreate(this.getModelCache().getModelobj().getId());
        }
        return memberPropCache;
    }

    public  void setRuleKey(String ruleKey){
        this.ruleKey=ruleKey;
    }
    public String getRuleKey(){
        return ruleKey;
    }

    public String createKey(){
        // Appends the counter and then increments it, so a rule key "R" yields "R0" and then "R1";
        // an unset key gives "null0".
        return ruleKey+(count++);
    }

    public Map<String, RuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, RuleFunction> functionMap) {
        this.functionMap = functionMap;
    }
}
