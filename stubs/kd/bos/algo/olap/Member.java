/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: a dimension member. */
package kd.bos.algo.olap;

public interface Member {

    String getName();

    Dimension getDimension();
}
