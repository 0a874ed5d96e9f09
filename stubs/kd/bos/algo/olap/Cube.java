/* Stand-in for the platform's in-memory MDX engine (kd.bos.algo.olap): NOT an engine. It keeps the cube input it was
 * opened with and answers executeMdxQuery with those fact rows as cells, unaggregated; it evaluates no MDX and no member
 * expressions. This file: the cube with the dimensions of the schema and their member tables. */
package kd.bos.algo.olap;

import java.util.List;

public class Cube {

    private final String name;
    private final List<Dimension> dimensions;

    Cube(String name, List<Dimension> dimensions) {
        this.name = name;
        this.dimensions = dimensions;
    }

    public Dimension getDimension(String name) {
        for (Dimension dimension : dimensions) {
            if (dimension.getName().equals(name)) {
                return dimension;
            }
        }
        return null;
    }

    /** All dimensions (the flag, whether to include hidden ones, changes nothing here). */
    public Dimension[] getDimensions(boolean all) {
        return dimensions.toArray(new Dimension[0]);
    }
}
