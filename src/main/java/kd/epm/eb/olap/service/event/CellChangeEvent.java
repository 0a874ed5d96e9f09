/*
 * Carries the data of a cell-change notification: the model and business model ids, the changed
 * cells, and optionally a rule template and an execution type. The three-argument constructor sets
 * only the ids and cells. The five-argument constructor chains to it and then assigns the template
 * and type. All fields stay mutable through setters, and the cell list is held by reference rather
 * than copied.
 */
package kd.epm.eb.olap.service.event;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;

/**
 * 单元格数据变化时事件
 */
public class CellChangeEvent {

    /**
     * 模型ID
     */
    private Long modelId;
    /**
     * 业务模型ID
     */
    private Long bizModelId;
    /**
     * 发生改变的单元格
     */
    private List<BGCell> changedCells;

    /**
     * Stays null unless the five-argument constructor or setRuleTemplateInfo supplies one.
     */
    private RuleTemplateInfo ruleTemplateInfo;
    /**
     * 执行类型
     */
    private String exeType = RuleExecuteTypeEnum.DEPEN.getType();

    public CellChangeEvent() {
    }

    /**
     * Leaves ruleTemplateInfo null and keeps exeType at the DEPEN type from the field initializer.
     */
    public CellChangeEvent(Long modelId, Long bizModelId, List<BGCell> changedCells) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.changedCells = changedCells;
    }

    public CellChangeEvent(Long modelId, Long bizModelId, List<BGCell> changedCells, RuleTemplateInfo ruleTemplateInfo,String exeType) {
        this(modelId, bizModelId, changedCells);
        this.ruleTemplateInfo = ruleTemplateInfo;
        // Overwrites the initializer's default, so passing null here leaves exeType null rather
        // than DEPEN.
        this.exeType = exeType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<BGCell> getChangedCells() {
        return changedCells;
    }

    public void setChangedCells(List<BGCell> changedCells) {
        this.changedCells = changedCells;
    }

    public RuleTemplateInfo getRuleTemplateInfo() {
        return ruleTemplateInfo;
    }

    public void setRuleTemplateInfo(RuleTemplateInfo ruleTemplateInfo) {
        this.ruleTemplateInfo = ruleTemplateInfo;
    }

    public String getExeType() {
        return exeType;
    }

    public void setExeType(String exeType) {
        this.exeType = exeType;
    }
}
