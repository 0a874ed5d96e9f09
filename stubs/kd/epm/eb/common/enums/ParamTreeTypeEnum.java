/* Stand-in for the sibling module's parameter groups (kd.epm.eb.common.enums.ParamTreeTypeEnum); the code names the group in the seed's "params". */
package kd.epm.eb.common.enums;

public enum ParamTreeTypeEnum {
    BGMD_RULE("bgmd_rule");

    private final String code;

    ParamTreeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
