/*
 * A KDBaseObject subclass that adds only a serialVersionUID and a no-argument constructor.
 */
package kd.epm.eb.olap.impl.base;

/**
 * 基础数据（维度、业务数据）的基类
 */
public class KDBaseData extends KDBaseObject {

	private static final long serialVersionUID = 5310862244107517893L;

	public KDBaseData() {
	}

}
