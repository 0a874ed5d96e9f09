/* Stand-in for the sibling module's member condition of a formula scope (kd.epm.eb.common.f7.MemberCondition): a member number and a RangeEnum index; a JSON bean, as the rule function's condition. */
package kd.epm.eb.common.f7;

public class MemberCondition extends kd.epm.eb.common.dao.formula.MemberCondition {
    private static final long serialVersionUID = 1L;
}
