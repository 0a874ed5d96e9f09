/* Stand-in for the sibling module's process kinds (kd.epm.eb.common.enums.ProcessTypeEnum). */
package kd.epm.eb.common.enums;

public enum ProcessTypeEnum {
    RULE("1");

    private final String index;

    ProcessTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
