/*
 * Plain bean for one member reference in a formula: dimension number, dimension short number,
 * member number and a variable flag. Each is read and written through a getter and setter with no
 * checks. The strings start as null and variable starts as false until set.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * 公式中的成员（eb_bizrulesetacc.dimenstionjsonfix 中的一项）
 */
public class FormulaMemberDto {

    /**
     * 维度编码
     */
    private String dimNumber;

    /**
     * 维度简码
     */
    private String dimShortNumber;

    /**
     * 成员编码
     */
    private String number;

    /**
     * 是否变量（如期间变量）
     */
    private boolean variable;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean getVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }
}
