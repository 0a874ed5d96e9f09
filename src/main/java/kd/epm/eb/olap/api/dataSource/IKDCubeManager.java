/*
 * Manages the cubes of one olap server. initialize and close bracket its use, and cubes are
 * fetched, built, updated or deleted by id. Datasets, dimensions, views, members and business
 * models each have check or delete operations, keyed by the cube id plus the ids that locate them.
 */
package kd.epm.eb.olap.api.dataSource;

import java.util.Collection;

import kd.epm.eb.olap.api.metadata.IKDCube;

/**
 * 多维数据库（体系）管理
 */
public interface IKDCubeManager {

	void initialize();

	IKDCube getCube(Long cubeId);

	Collection<Long> getAllCubeIds();

	Collection<IKDCube> getAllCubes();

	IKDCube buildCube(Long cubeId);

	/**
	 * Unlike the id-keyed operations, this takes the cube object together with a version number.
	 */
	void updateCube(IKDCube cube, Long versionNo);

	void checkCube(Long cubeId, Long datasetId);

	/**
	 * One overload checks a single dataset id, and this one checks an array of version ids.
	 */
	void checkCube(Long cubeId, Long[] versionIds);

	void checkDeleteCube(Long cubeId);

	void deleteCube(Long cubeId);

	void checkBusModel(Long cubeId, Long busModelId);

	void checkDataset(Long cubeId, Long datasetId);

	void checkDeleteDataset(Long cubeId, Long datasetId);

	void deleteDataset(Long cubeId, Long datasetId);

	void checkMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds);

	void deleteMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds);

	void checkDeleteMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds);

	void checkDimension(Long cubeId, Long[] dimensionIds);

	void checkDimension(Long cubeId, Long dimensionId, Long viewId);

	void checkDimension(Long cubeId, Long datasetId, Long dimensionId, Long viewId);

	void deleteDimension(Long cubeId, Long datasetId, Long dimensionId);

	void checkDeleteDimension(Long cubeId, Long datasetId, Long dimensionId);

	void checkView(Long cubeId, Long dimensionId, Long viewId);

	void checkDeleteView(Long cubeId, Long dimensionId, Long viewId);

	void deleteView(Long cubeId, Long dimensionId, Long viewId);

	void close();
}
