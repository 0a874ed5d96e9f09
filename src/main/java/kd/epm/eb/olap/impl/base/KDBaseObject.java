/*
 * Empty base implementation of IKDBaseObject with a fixed serial version.
 */
package kd.epm.eb.olap.impl.base;

import kd.epm.eb.olap.api.base.IKDBaseObject;

public class KDBaseObject implements IKDBaseObject {

	private static final long serialVersionUID = 7094821167199141520L;

	public KDBaseObject() {
	}
	
	
	
}
