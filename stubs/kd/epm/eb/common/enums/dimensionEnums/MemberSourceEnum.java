/* Stand-in for the sibling module's member sources (kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum): the "membersource" value of member records. */
package kd.epm.eb.common.enums.dimensionEnums;

public enum MemberSourceEnum {
    ADD("1"),
    SYSTEM_IMPORT("2"),
    FILE_IMPORT("3");

    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
