/*
 * Stores named property values in a ConcurrentHashMap and exposes them through IKDProperties. The
 * setter ignores null names or values, and copyProperty copies each entry from another property
 * set into this one.
 */
package kd.epm.eb.olap.impl.base;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.base.IKDValue;

public class KDProperties extends ConcurrentHashMap implements IKDProperties {

	private static final long serialVersionUID = 1430852943093927478L;

	public KDProperties() {
	}
	
	@Override
	public boolean contains(String propertyName) {
		return containsKey(propertyName);
	}

	@Override
	public IKDValue getPropertyValue(String propertyName) {
		return (IKDValue)get(propertyName);
	}

	@Override
	public void setPropertyValue(String propertyName, IKDValue propertyValue) {
		// ConcurrentHashMap rejects null keys and values, so nulls are skipped here instead of
		// throwing.
		if(propertyName==null || propertyValue == null) {
			return;
		}
		put(propertyName, propertyValue);
	}

	@Override
	public void copyProperty(IKDProperties properties) {
		if(properties == null || properties.isEmpty()) {
			return;
		}
		Map.Entry<String, IKDValue> entry = null;
		for(Iterator<Map.Entry<String, IKDValue>> iter = properties.iterator(); iter.hasNext();) {
			entry = iter.next();
			// Stores each value's copy rather than the value itself, and overwrites keys already
			// present in this map.
			this.setPropertyValue(entry.getKey(), entry.getValue().copy());
		}
	}

	@Override
	public IKDValue removeProperty(String propertyName) {
		return (IKDValue)remove(propertyName);
	}

	@Override
	public Iterator<Map.Entry<String, IKDValue>> iterator() {
		// Iterates the live entry set of the ConcurrentHashMap, so changes made during iteration
		// do not raise ConcurrentModificationException.
		return super.entrySet().iterator();
	}

	@Override
	public boolean isEmpty() {
		return super.isEmpty();
	}


	@Override
	public int size() {
		return super.size();
	}

	@Override
	public void clear() {
		super.clear();
	}

}
