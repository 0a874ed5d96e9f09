/*
 * Describes a data set by its id, number and alias, together with the OLAP server it was built
 * with and a bag of properties. The model cache helper and the strategy are both created on first
 * access and then reused. reBuilder drops the cached helper, so the next getModelCache call
 * fetches it again from ModelCacheContext. close drops the strategy and clears the properties,
 * while the id, server and model cache stay in place. The id must parse as a long for
 * getModelCache to work.
 */
package kd.epm.eb.olap.impl.metadata;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IKDCubeStrategy;
import kd.epm.eb.olap.impl.base.KDProperties;

import org.jetbrains.annotations.NotNull;

/**
    * @Description 数据集
 */
public class KDCube implements IKDCube {

	private String cubeId = null;

	@Override
	public void setId(@NotNull String id) {
		this.cubeId = id;
	}

	@Override
	public String getId() {
		return cubeId;
	}

	private String cubeNumber = null;

	@Override
	public void setNumber(String number) {
		this.cubeNumber = number;
	}

	@Override
	public String getNumber() {
		return this.cubeNumber;
	}

	private String cubeAlias = null;

	@Override
	public void setAlias(String alias) {
		this.cubeAlias = alias;
	}

	@Override
	public String getAlias() {
		return this.cubeAlias;
	}


	private KDCube() {
	}

	public KDCube(@NotNull String cubeId, IKDOlapServer server) {
		this();
		// An empty id is rejected because the model cache is looked up by the id.
		if(StringUtils.isEmpty(cubeId)) {
			throw new KDBizException("init KDCube error. cubeId is null");
		}
		this.cubeId = cubeId;
		this.server = server;
		initialize();
	}

	@Override
	public final void initialize() {

	}

	private IKDOlapServer server = null;

	@Override
	public IKDOlapServer getServer() {
		return server;
	}


	private IModelCacheHelper modelCacheHelper = null;

	@Override
	public IModelCacheHelper getModelCache() {
		if (modelCacheHelper == null) {
			// The id is parsed as a long, so a non-numeric id throws NumberFormatException here.
			modelCacheHelper = ModelCacheContext.getOrCreate(Long.valueOf(getId()));
		}
		return modelCacheHelper;
	}

	@Override
	public void reBuilder() {
		modelCacheHelper = null;
	}

	private IKDProperties properties = new KDProperties();

	@Override
	public IKDProperties getProperties() {
		return properties;
	}

	private IKDCubeStrategy strategy = null;

	@Override
	public IKDCubeStrategy getStrategy() {
		if(strategy == null) {
			strategy = createStrategy();
		}
		return strategy;
	}

	@Override
	public IKDCubeStrategy createStrategy() {
		return new KDCubeStrategy(this);
	}

	@Override
	public void close() {
		// A later getStrategy call will create a new strategy for this cube.
		strategy = null;
		getProperties().clear();
	}

}
