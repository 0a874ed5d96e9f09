/* Stand-in for the sibling module's member ranges (kd.epm.eb.common.enums.RangeEnum): which members a member condition takes. */
package kd.epm.eb.common.enums;

public enum RangeEnum {
    /** the member itself */
    ONLY(1, "Only"),
    /** the member and its direct children */
    DIRECTSUB(2, "Children with self"),
    /** the direct children */
    DIRECTSUB_EXCLUDE(3, "Children"),
    /** the member and all its descendants */
    ALL(4, "All with self"),
    /** all descendants */
    ALL_EXCLUDE(5, "All"),
    /** the leaf descendants */
    ALL_DETAIL(6, "All leaves"),
    /** the non-leaf descendants (with self) */
    ALL_NOTDETAIL(7, "All non-leaves"),
    /** the member and its siblings */
    PEERS(8, "Siblings with self"),
    /** the siblings */
    PEERS_EXCLUDE(9, "Siblings"),
    /** the member and its ancestors */
    ANCESTOR(10, "Ancestors with self"),
    /** the ancestors */
    ANCESTOR_EXCLUDE(11, "Ancestors");

    private final int index;
    private final String name;

    RangeEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum e : values()) {
            if (e.index == index)
                return e;
        }
        return null;
    }
}
