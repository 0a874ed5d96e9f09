/*
 * Filters a member set on one dimension by a custom property value. toMdx wraps the inner set's
 * MDX in Filter(...), compares the dimension's current-member property with the value's global
 * order, and records the attribute on the environment. toPanel gives an opening panel, then the
 * inner set's panels, then a closing panel with the property and value names. doCheck validates
 * where the function sits and which dimension it uses, then checks the inner set with this node as
 * its parent.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class AttributeFun extends SetFun {

    /**
     * Inner set being filtered; toMdx and toPanel use it without a null check, while doCheck skips
     * it when null.
     */
    private SetFun setFun;
    //属性编码，带首尾字符保存，取值时去掉
    private String attribute;
    //属性值编码，带首尾字符保存，取值时去掉
    private String attributeValue;

    public void setSetExpr(SetFun setFun) {
        this.setFun = setFun;
    }

    public SetFun getSetExpr() {
        return setFun;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getAttribute() {
        // Strips the first and last characters, so "'Color'" gives "Color"; a stored value shorter
        // than two characters makes substring throw.
        return attribute.substring(1, attribute.length()-1);
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public String getAttributeValue() {
        return attributeValue.substring(1, attributeValue.length()-1);
    }

    @Override
    public String toMdx(Environment env) {
        StringBuilder sb = new StringBuilder();
        sb.append("Filter(");
        String str = setFun.toMdx(env);
        // A single member is put in braces so that Filter receives a set.
        if(setFun instanceof SingleMemberExpr){
            str = "{" + str + "}";
        }
        sb.append(str);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        String attribute = getAttribute();
        String attributeValue = getAttributeValue();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(env.getModelCache().getModelobj().getId());
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimension.getNumber(), attribute, attributeValue);
        // The property is compared with the value's global order, not its code; short number "E",
        // attribute Color and order 3 give ,`E`.CurrentMember.Properties('Color') = 3).
        sb.append(',').append('`').append(dimension.getShortNumber()).append('`').append(".CurrentMember.Properties('").append(attribute).append("') = ").append(propertyValue.getGlobalOrder()).append(')');
        // Records which attribute of this dimension the query uses, so the environment can account
        // for it.
        env.addDimAttribute(getDimNumber(), attribute);
        return sb.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // The opening panel takes seq 0 and the closing panel takes 1, so their keys are
        // funKey+"0" and funKey+"1", both under the same back-stage key.
        int seq = 0;
        // begin
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel1.addShowStringAndValue(new StringBuilder("@Attribute(").append(dimension.getName()).append(",").toString(), null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);
        // set
        panels.addAll(setFun.toPanel(env));
        // attr
        MemberPropCache memberPropCache = env.getMemberPropCache();
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimension.getNumber(), getAttribute(), getAttributeValue());
        // end
        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(new StringBuilder(",").append(propertyValue.getProp().getName()).append(",").append(propertyValue.getName()).append(")").toString(), null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel2);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // A disabled environment skips every check, including the one on the inner set.
        if(!env.isEnable())   return;

        // The function is only allowed inside a sum function's range.
        if(!env.isParentsHasSumFun())
            ParseExceptionCatcher.throwNotInSumRange();
        String currentFunDimNumber = getDimNumber();
        if(env.getSumMemberSelectDimensions().contains(currentFunDimNumber))
            //该维度已在汇总成员选择中使用
            ParseExceptionCatcher.throwSumRangeDimensionConflict();
        if(!env.getCurrentDataSetDimSet().contains(currentFunDimNumber))
            //该维度未在当前数据集中出现
            ParseExceptionCatcher.throwDimensionNotInDataSet();
        IExpress parentExpress = env.getParentExpress();
        // When nested inside another dimension function, both must use the same dimension.
        if(parentExpress!=null) {
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
            if(!currentFunDimNumber.equals(parentDimNumber)){
                //当前函数维度不一致
                ParseExceptionCatcher.throwDimensionDiffersFromParent(parentDimNumber, getDimNumber());
            }
        }
        if(setFun!=null) {
            // Sets itself as parent so that the inner set's check compares dimensions with this
            // node; afterwards the parent is cleared to null rather than restored to its earlier
            // value.
            env.setParentExpress(this);
            setFun.doCheck(env);
            env.setParentExpress(null);
        }

    }

}
