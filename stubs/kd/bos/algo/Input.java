/* Stand-in for the platform's row-set input (kd.bos.algo.Input): a source of rows handed to the OLAP engine. */
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {
}
