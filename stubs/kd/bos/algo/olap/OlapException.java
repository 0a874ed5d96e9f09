/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: the engine's error. */
package kd.bos.algo.olap;

public class OlapException extends RuntimeException {

    public OlapException(String message, Throwable cause) {
        super(message, cause);
    }
}
