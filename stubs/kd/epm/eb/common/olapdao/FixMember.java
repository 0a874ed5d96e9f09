/* Stand-in for the sibling module's fixed member (kd.epm.eb.common.olapdao.FixMember): a dimension held at one member
 * for a whole calculation or save. */
package kd.epm.eb.common.olapdao;

public class FixMember {
    private final String dimNumber;
    private final String memberNumber;

    public FixMember(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    @Override
    public String toString() {
        return dimNumber + "@" + memberNumber;
    }
}
