/*
 * Leaf filter option in which ALL acts as a wildcard.
 */
package kd.epm.eb.olap.service;

public enum LeafFeature {
	
	LEAF("LEAF"),
	NOTLEAF("NOTLEAF"),
	ALL("ALL");
	
	private String number;

	LeafFeature(String number){
		this.number=number;
	}
	
	public String getNumber() {
		return number;
	}
	 
	/**
	 * True for LEAF and ALL, and false only for NOTLEAF.
	 */
	public boolean isLeaf() {
		return this == LeafFeature.ALL || this == LeafFeature.LEAF;
	}
	/**
	 * ALL on either side matches anything, while LEAF and NOTLEAF never match each other.
	 */
	public boolean isEquals(LeafFeature other) {
		if(this == LeafFeature.ALL || other == LeafFeature.ALL) {
			return true;
		}
		return this == other;
	}
	/**
	 * Matches the number without regard to case, so "leaf" gives LEAF; unknown or null input
	 * returns null.
	 */
	public static LeafFeature of(String number) {
		for (LeafFeature value : values()) {
			if(value.getNumber().equalsIgnoreCase(number)) {
				return value;
			}
		}
		return null;
	}
	
}
