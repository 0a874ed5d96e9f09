/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: the cube with the dimensions of the schema and their member tables. */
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
