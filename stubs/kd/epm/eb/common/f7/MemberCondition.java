/* Stand-in for the sibling module's member condition of a formula scope (kd.epm.eb.common.f7.MemberCondition): a member number and a RangeEnum index; a JSON bean. */
package kd.epm.eb.common.f7;

import java.io.Serializable;

public class MemberCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    /** RangeEnum index, as text */
    private String range;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }
}
