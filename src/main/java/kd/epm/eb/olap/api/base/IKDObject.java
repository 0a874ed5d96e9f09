/*
 * Adds a mutable string id; createId makes a fresh random UUID string but does not set it.
 */
package kd.epm.eb.olap.api.base;

import java.util.UUID;

/**
 * 带标识的多维对象
 */
public interface IKDObject extends IKDBaseObject {

	String getId();

	void setId(String id);

	/**
	 * 生成新的唯一标识
	 */
	default String createId() {
		return UUID.randomUUID().toString();
	}
}
