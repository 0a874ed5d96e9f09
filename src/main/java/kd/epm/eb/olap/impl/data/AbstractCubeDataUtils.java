/*
 * Saves the cells of an OLAP data set into a cube using a fixed sequence. save checks its inputs
 * and calls beforeSave. It then passes to addCell each cell that is a detail cell, writable by the
 * modifier and not data-locked, and finally calls afterSave and returns the shared CubeDataResult.
 * Subclasses supply those three hooks and may replace the result object. The permission and lock
 * checks are each skipped when a flag on this object's copied properties says so. View ids are
 * loaded from the business model on demand unless set beforehand.
 */
package kd.epm.eb.olap.impl.data;

import java.util.Iterator;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.base.KDProperties;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

public abstract class AbstractCubeDataUtils extends KDProperties implements Runnable {

	private static final long serialVersionUID = -2422334403726809308L;

	private static final Log log = LogFactory.getLog(AbstractCubeDataUtils.class);

	private IKDCube cube = null;

	protected IKDCube getCube() {
		return cube;
	}

	private IOlapData olapData = null;

	protected IOlapData getOlapData() {
		return olapData;
	}

	private RequestContext context = null;

	public RequestContext getContext() {
		return this.context;
	}

	public void setContext(RequestContext context) {
		this.context = context;
	}

	private Map<String, Long> viewIds = null;

	public void setViewIds(Map<String, Long> viewIds) {
		this.viewIds = viewIds;
	}

	/**
	 * Loads the edit view ids of the olap data's business model on first use, so setViewIds must
	 * be called before save to override them; passing null brings back the lazy load.
	 */
	public Map<String, Long> getViewIds() {
		if (this.viewIds == null) {
			this.viewIds = BusinessModelServiceHelper.getEditViewIds(this.getOlapData().getBusModelId());
		}
		return this.viewIds;
	}

	private CubeDataResult result = new CubeDataResult();

	protected void setResult(CubeDataResult result) {
		this.result = result;
	}

	protected CubeDataResult getResult() {
		return this.result;
	}

	public AbstractCubeDataUtils(IKDCube cube, IOlapData olapData, IKDProperties properties) {
		this.cube = cube;
		this.olapData = olapData;

		this.copyProperty(properties);
	}

	@Override
	public void run() {
		this.save();
	}

	public CubeDataResult save() {
		if (this.getCube() == null || this.getOlapData() == null) {
			throw new KDBizException(ResManager.loadKDString("数据保存失败。参数为空", "AbstractCubeDataUtils_0",
					"eb-epm-olap", new Object[0]));
		}

		this.beforeSave();

		final IModelCacheHelper cacheHelper = this.getCube().getModelCache();
		final String[] useDimension = this.getOlapData().getUseDimension();
		IKDCell _cell = null;

		final Iterator<IKDCell> _cells = this.getOlapData().getCells().iterator();

		// Left null when write permission is ignored, which makes isHasPerm accept every cell.
		IMemberPermCache memberPermCache = null;
		if (!PropertyUtils.isIgnWritePerm(this)) {
			memberPermCache = MemberPermCacheServiceHelper.build(this.getOlapData().getModifierId(),
					this.getCube().getId(), this.getOlapData().getBusModelId(), useDimension);
		}

		IBgmdDataLockCache dataLockCache = null;
		int[] indexs = null;
		if (!PropertyUtils.isIgnoreDataLock(this)) {
			dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(cacheHelper.getModelobj().getId(),
					this.getOlapData().getBusModelId());
			Map<String, Integer> controlDimNumberMap = BgmdDataLockUtils.getControlDimNumberMap();
			// Maps each control dimension's slot to that dimension's position in useDimension. For
			// example, slots {X:0, Y:1} with useDimension [Y, Z, X] give indexs [2, 0]. A control
			// dimension absent from useDimension keeps position 0.
			indexs = new int[controlDimNumberMap.size()];
			for (int i = 0; i < useDimension.length; i++) {
				if (controlDimNumberMap.containsKey(useDimension[i])) {
					indexs[controlDimNumberMap.get(useDimension[i])] = i;
				}
			}
		}

		while (_cells.hasNext()) {
			_cell = _cells.next();

			// A cell reaches addCell only if all three tests pass; any other cell is skipped
			// without a message.
			if (_cell.isDetail(cacheHelper, useDimension, this.getViewIds()) && isHasPerm(memberPermCache, useDimension, _cell)
					&& !isDataLock(_cell, dataLockCache, indexs)) {
				this.addCell(_cell);
			}
		}

		this.afterSave();

		return this.getResult();
	}

	private boolean isDataLock(IKDCell _cell, IBgmdDataLockCache dataLockCache, int[] indexs) {
		if (dataLockCache == null) {
			return false;
		}
		return _cell.isLock(dataLockCache, indexs);
	}
	
	private boolean isHasPerm(IMemberPermCache memberPermCache, final String[] useDimension, IKDCell _cell) {
		if (memberPermCache == null) {
			return true;
		}
		return _cell.hasWrite(memberPermCache, useDimension);
	}
	

	protected abstract void beforeSave();

	protected abstract void addCell(IKDCell cell);

	protected abstract void afterSave();
}
