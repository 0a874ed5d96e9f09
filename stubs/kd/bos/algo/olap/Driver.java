/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: opens a connection over a schema and its parameters. */
package kd.bos.algo.olap;

import java.io.InputStream;
import java.util.Map;

public class Driver {

    /** The schema is the engine's XML cube description; params hold the inputs it names ("cubeInput" and one per dimension table). */
    public static Connection openConnection(InputStream schema, Map params, OlapConfig config) {
        return new Connection(schema, params, config);
    }
}
