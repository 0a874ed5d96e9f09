/*
 * Records, for a model and a formula template, which entity has been calculated and the member
 * scope of that template calculation. Being Serializable, it can be written out only if the map
 * and sets held in templateScope are serializable too.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 模板计算,已计算的主体及模板画像
 */
public class RuleTemplateInfo implements Serializable {

    public RuleTemplateInfo() {

    }

    /**
     * Keeps the given scope map itself, not a copy.
     */
    public RuleTemplateInfo(Long modelId, Long templateId, Long currentEntityId, Map<String, Set<String>> templateScope) {
        this.modelId = modelId;
        this.templateId = templateId;
        this.currentEntityId = currentEntityId;
        this.templateScope = templateScope;
    }

    /**
     * 模型
     */
    private Long modelId;

    /**
     * 模板 公式id
     */
    private Long templateId;

    /**
     * 已经计算的主体
     */
    private Long currentEntityId;

    /**
     * 模板计算的范围
     */
    Map<String, Set<String>> templateScope;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getCurrentEntityId() {
        return currentEntityId;
    }

    public void setCurrentEntityId(Long currentEntityId) {
        this.currentEntityId = currentEntityId;
    }

    /**
     * templateScope has package access, so classes in this package may read or replace it without
     * these accessors.
     */
    public Map<String, Set<String>> getTemplateScope() {
        return templateScope;
    }

    public void setTemplateScope(Map<String, Set<String>> templateScope) {
        this.templateScope = templateScope;
    }
}
