/* Stand-in for the sibling module's member permission cache (kd.epm.eb.common.permission.IMemberPermCache). */
package kd.epm.eb.common.permission;

public interface IMemberPermCache {

    boolean hasWritePerm(String dimNumber, String memberNumber);
}
