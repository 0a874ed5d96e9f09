/*
 * Stores the IKDObject id in a plain field that starts as null. No id is generated here, so
 * callers set one or use createId.
 */
package kd.epm.eb.olap.impl.base;

import kd.epm.eb.olap.api.base.IKDObject;

/**
 * 带标识的多维对象
 */
public class KDObject extends KDBaseObject implements IKDObject {

	private static final long serialVersionUID = -2735218733512097406L;

	public KDObject() {
	}

	private String id = null;

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

}
