/*
 * Two operations a cube uses to update or remove itself.
 */
package kd.epm.eb.olap.api.metadata;

/**
 * 多维数据库的更新和删除策略
 */
public interface IKDCubeStrategy {

	void updateCube();

	void removeCube();
}
