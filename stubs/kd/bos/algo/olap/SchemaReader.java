/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: reads the cube described by the schema. */
package kd.bos.algo.olap;

public class SchemaReader {

    private final Cube cube;

    SchemaReader(Cube cube) {
        this.cube = cube;
    }

    public Cube getCube() {
        return cube;
    }
}
