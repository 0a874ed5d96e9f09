/*
 * Adds an ordering seq, a short number and a version to a dimension.
 */
package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.olap.api.base.IKDBaseObject;
import kd.epm.eb.olap.api.base.IKDVersion;

/**
 * 维度
 */
public interface IKDDimension extends IKDBaseObject {

	void setSeq(int seq);

	int getSeq();

	void setShortNumber(String shortNumber);

	String getShortNumber();

	IKDVersion getVersion();
}
