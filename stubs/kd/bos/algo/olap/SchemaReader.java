/* Stand-in for the platform's in-memory MDX engine (kd.bos.algo.olap): NOT an engine. It keeps the cube input it was
 * opened with and answers executeMdxQuery with those fact rows as cells, unaggregated; it evaluates no MDX and no member
 * expressions. This file: reads the cube described by the schema. */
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
