/* Stand-in for the sibling module's data permission kinds (kd.epm.eb.common.enums.DataPermTypeEnum). */
package kd.epm.eb.common.enums;

public enum DataPermTypeEnum {
    READ
}
