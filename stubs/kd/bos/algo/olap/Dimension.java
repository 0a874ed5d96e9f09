/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: a cube dimension. */
package kd.bos.algo.olap;

public interface Dimension {

    String getName();

    Hierarchy getDefaultHierarchy();
}
