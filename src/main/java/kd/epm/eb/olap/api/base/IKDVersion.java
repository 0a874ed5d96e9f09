/*
 * Exposes a single version number as a boxed Long.
 */
package kd.epm.eb.olap.api.base;

/**
 * 版本号
 */
public interface IKDVersion {

	Long getVersion();
}
