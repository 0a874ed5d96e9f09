/* Stand-in for the platform's in-memory MDX engine (kd.bos.algo.olap): NOT an engine. It keeps the cube input it was
 * opened with and answers executeMdxQuery with those fact rows as cells, unaggregated; it evaluates no MDX and no member
 * expressions. This file: a dimension member. */
package kd.bos.algo.olap;

public interface Member {

    String getName();

    Dimension getDimension();
}
