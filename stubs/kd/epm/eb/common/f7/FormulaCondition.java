/* Stand-in for the sibling module's formula scope of one dimension (kd.epm.eb.common.f7.FormulaCondition): a JSON bean. */
package kd.epm.eb.common.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormulaCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimensionNumber;
    private List<MemberCondition> memberList = new ArrayList<>();

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public List<MemberCondition> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberCondition> memberList) {
        this.memberList = memberList;
    }
}
