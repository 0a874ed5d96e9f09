/*
 * Abstract base for customized algorithm inputs that adds nothing to the interface.
 */
package kd.epm.eb.olap.impl.query.param;

import kd.bos.algo.CustomizedInput;

public abstract class AbstractInput implements CustomizedInput {
}
