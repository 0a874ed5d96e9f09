/*
 * Maps property names to IKDValue entries, with lookup, replace, remove, iteration, emptiness,
 * clearing and a copy that also copies values.
 */
package kd.epm.eb.olap.api.base;

import java.util.Iterator;
import java.util.Map;

/**
 * 属性集合：属性名 -> 值
 */
public interface IKDProperties extends IKDBaseObject {

	boolean contains(String propertyName);

	IKDValue getPropertyValue(String propertyName);

	void setPropertyValue(String propertyName, IKDValue propertyValue);

	/**
	 * 复制属性（值也复制）
	 */
	void copyProperty(IKDProperties properties);

	IKDValue removeProperty(String propertyName);

	Iterator<Map.Entry<String, IKDValue>> iterator();

	boolean isEmpty();

	void clear();
}
