/* Stand-in for the sibling module's rule member shown on a report (kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo): a shown name and its value; a bean. */
package kd.epm.eb.common.rule.showbizrule;

import java.io.Serializable;

public class ReportShowBizRuleMemberBo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }
}
