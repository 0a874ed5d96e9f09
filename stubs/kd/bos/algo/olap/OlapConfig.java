/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: engine switches; accepted, not read. */
package kd.bos.algo.olap;

public class OlapConfig {

    public boolean BUILD_AUTOJOINFACTSQL;
    public boolean FOREAS;
    public boolean useSelfData;
}
