/*
 * Wraps a Long version number that defaults to 0. Equality and hash code depend only on that
 * number, so this equals any IKDVersion with the same number.
 */
package kd.epm.eb.olap.impl.base;

import kd.epm.eb.olap.api.base.IKDVersion;

public class KDVersion implements IKDVersion {

	
	public static final IKDVersion defVersion = of();
	
	
	public KDVersion() {
	}
	
	public KDVersion(Long version) {
		this.version  = version != null ? version : 0L;
	}
	
	private Long version = 0L;
	
	@Override
	public Long getVersion() {
		return this.version;
	}
	

	/**
	 * Null or 0 returns the shared defVersion. Any other number builds a new instance, so 5 gives
	 * a fresh KDVersion holding 5.
	 */
	public IKDVersion get(Long version) {
		if(version == null || version == 0L) {
			return defVersion;
		}
		return of( version);
	}


	@Override
	public boolean equals(Object version) {
		if(this == version) {
			return true;
		}
		boolean re = false;
		if(version instanceof IKDVersion) {
			IKDVersion other = (IKDVersion) version;
			if(this.getVersion().compareTo(other.getVersion()) == 0) {
				re = true;
			}
		}
		return re;
	}

	@Override
	public int hashCode() {
		return this.getVersion().hashCode();
	}
	
	public static IKDVersion of() {
		return new KDVersion();
	}
	
	public static IKDVersion of(Long version) {
		return new KDVersion(version);
	}
	
}
