/* Stand-in for the sibling module's members a rule function refers to (kd.epm.eb.common.rule.ruleFunction.FunctionRefMember). */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Set;

public class FunctionRefMember {
    private final String dimNumber;
    private final Set<String> members;
    private final Set<String> filterMembers;
    private final String refProp;
    private final boolean loop;
    private final boolean skip;

    FunctionRefMember(String dimNumber, Set<String> members, Set<String> filterMembers, String refProp, boolean loop, boolean skip) {
        this.dimNumber = dimNumber;
        this.members = members;
        this.filterMembers = filterMembers;
        this.refProp = refProp;
        this.loop = loop;
        this.skip = skip;
    }

    /** The dimension the function works on, or null when it names none. */
    public String getDimNumber() {
        return dimNumber;
    }

    /** The members the function reads. */
    public Set<String> getMembers() {
        return members;
    }

    /** The members read while the rule loops the same dimension on its left side (those also on the left), else null. */
    public Set<String> getFilterMembers() {
        return filterMembers;
    }

    /** The member property the function reads, or null. */
    public String getRefProp() {
        return refProp;
    }

    /** Whether the rule's left side loops the function's dimension. */
    public boolean isLoop() {
        return loop;
    }

    /** Whether the function's dimension is left out of the right member's key. */
    public boolean isSkip() {
        return skip;
    }
}
