/*
 * Dimension metadata that adds a sequence number, a short number and a version on top of the base
 * data fields; seq starts at 0 and the short number at null until set.
 */
package kd.epm.eb.olap.impl.metadata;

import kd.epm.eb.olap.api.base.IKDVersion;
import kd.epm.eb.olap.api.metadata.IKDDimension;
import kd.epm.eb.olap.impl.base.KDBaseData;
import kd.epm.eb.olap.impl.base.KDVersion;

/**
 * @Description 维度
 */
public class KDDimension extends KDBaseData implements IKDDimension {

	private int seq = 0;

	@Override
	public void setSeq(int seq) {
		this.seq = seq;
	}

	@Override
	public int getSeq() {
		return seq;
	}

	private String shortNumber = null;

	@Override
	public void setShortNumber(String shortNumber) {
		this.shortNumber = shortNumber;
	}

	@Override
	public String getShortNumber() {
		return this.shortNumber;
	}

	/**
	 * No setter exists here, so the version stays the shared default KDVersion.defVersion.
	 */
	private IKDVersion version = KDVersion.defVersion;

	@Override
	public IKDVersion getVersion() {
		return this.version;
	}

}
