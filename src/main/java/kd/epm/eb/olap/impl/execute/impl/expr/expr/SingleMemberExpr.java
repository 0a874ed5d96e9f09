/*
 * Represents one member of one dimension, stored with its surrounding brackets, used as the
 * smallest set expression, for example inside SiblingFun or as the set of a SumRange. toMdx
 * resolves the member through the data set's view for its dimension and emits its long-number
 * reference. toPanel shows the member's name in one panel. doCheck applies only to Account and
 * rejects a member whose data set differs from the one being checked.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class SingleMemberExpr extends SetFun {

    private String memNumber; // [E001]

    // 去掉[]
    public String getMemNumber() {
        // Strips the first and last characters, so the stored value must be at least two
        // characters long; [E001] gives E001.
        return memNumber.substring(1, memNumber.length() - 1);
    }

    public void setMemNumber(String memNumber) {
        this.memNumber = memNumber;
    }

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache(); // 模型
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(env.getBizModelId()); // 维度-视图
        
        Dimension dimension = modelCache.getDimension(this.getDimNumber());
        // The view id comes from the business model's dimension-to-view map, so the member is
        // resolved in that view rather than across the whole dimension.
        Member member = modelCache.getMember(this.getDimNumber(), viewMap.get(this.getDimNumber()), this.getMemNumber());
        return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber());
    }
    
    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // The panel key is the function key plus 0, and the back-stage key and seq pair ties the
        // panel back to this expression.
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);

        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        Member member =  dimension.getMember(getMemNumber());
        
        panel1.addShowStringAndValue(member.getName(), null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel1);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        String dimNumber = this.getDimNumber();
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            IModelCacheHelper modelCache = env.getModelCache();
            // model dataset inner id
            Member member = modelCache.getMember(this.getDimNumber(), this.getMemNumber());
            Long datasetId = member.getDatasetId();
            Long leftDataSetId = env.getDataSetId();
            // For example, a member in data set 5 checked against data set 7 throws the no-link
            // error.
            if (!leftDataSetId.equals(datasetId)) {
                throw new KDBizException(ParseExceptionCatcher.loadNoLink());
            }
        }
    }

    @Override
    public String toMdx() {
        return null;
    }

}
