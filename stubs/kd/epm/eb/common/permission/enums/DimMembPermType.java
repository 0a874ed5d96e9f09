/* Stand-in for the sibling module's member permission kind (kd.epm.eb.common.permission.enums.DimMembPermType). */
package kd.epm.eb.common.permission.enums;

public enum DimMembPermType {
    READ, WRITE
}
