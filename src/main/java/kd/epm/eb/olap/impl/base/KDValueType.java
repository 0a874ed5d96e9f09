/*
 * Wraps an integer type code. The shared constants use -1 for null, 0 for decimal, 1 for string
 * and 2 for date, which are the codes that KDValue's is-methods and compareTo switch on.
 */
package kd.epm.eb.olap.impl.base;

import kd.epm.eb.olap.api.base.IKDValueType;

public class KDValueType implements IKDValueType {

	private static final long serialVersionUID = 1808971238416040666L;
	
	public KDValueType() {
	}
	
	public KDValueType(int type) {
		this.type = type;
	}
	
	public static final IKDValueType NULL = new KDValueType(-1);
	public static final IKDValueType DECIMAL = new KDValueType(0);
	public static final IKDValueType STRING = new KDValueType(1);
	public static final IKDValueType DATE = new KDValueType(2);
	
	
	private int type = -1;
	
	@Override
	public int getType() {
		return this.type;
	}

}
