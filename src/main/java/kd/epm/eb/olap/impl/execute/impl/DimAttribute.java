/*
 * Plain holder pairing a dimension number with an attribute; Environment.addDimAttribute creates
 * these and keeps them in order.
 */
package kd.epm.eb.olap.impl.execute.impl;

public class DimAttribute{

	private String dimNumber;
	private String attribute;
	public String getDimNumber() {
		return dimNumber;
	}
	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}
	public String getAttribute() {
		return attribute;
	}
	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
}
