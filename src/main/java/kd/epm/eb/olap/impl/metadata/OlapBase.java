/*
 * Holds the shared metadata of an OLAP request: business model and dataset ids, an ordered array
 * of dimension numbers, the number-to-Dimension map, view ids per dimension and a model cache
 * helper. Several values are derived lazily and cached: the Dimension list in array order, the
 * number-to-position map, and the positions of the entity and account dimensions. setUseDimension
 * clears those caches so they follow the new order. The model id links to the cache helper, which
 * is not serialized and is rebuilt from the id when needed.
 */
package kd.epm.eb.olap.impl.metadata;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.api.metadata.IOlapBase;

public abstract class OlapBase implements IOlapBase, Serializable {

    private static final long serialVersionUID = 7862724174103407663L;

    public OlapBase() {
    }

    public OlapBase(Long busModelId, Long datasetId, String[] useDimension, Map<String, Dimension> dimensionMap) {
        this();
        this.busModelId = busModelId;
        this.datasetId = datasetId;
        this.useDimension = useDimension;
        this.dimensionMap = dimensionMap;
    }

    /**
     * Transient, so it is lost on serialization; getModelCacheHelper rebuilds it from modelId.
     */
    private transient IModelCacheHelper modelCacheHelper = null;
    @Override
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        // Keeps modelId in step with the helper, so passing null also clears the model id and
        // stops any later rebuild.
        if (this.modelCacheHelper != null) {
            setModelId(this.modelCacheHelper.getModelobj().getId());
        } else {
            setModelId(null);
        }

    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        // Fetched through ModelCacheContext.getOrCreate and cached; stays null when neither a
        // helper nor a model id is set.
        if (modelCacheHelper == null && getModelId() != null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    private Long modelId = null;

    @Override
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    private Long busModelId = null;
    private Long datasetId;

    @Override
    public Long getBusModelId() {
        return busModelId;
    }

    @Override
    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    @Override
    public void setDatasetId(Long  datasetId){
        this.datasetId = datasetId;
    }
    @Override
    public Long getDatasetId(){
        return this.datasetId;
    }
    // 有序维度数组， 存储 number
    private String[] useDimension = null;

    @Override
    public String[] getUseDimension() {
        return useDimension;
    }

    @Override
    public void setUseDimension(String[] useDimension) {
        // Resets every value derived from the old order so it is recomputed on next use;
        // setDimensionMap does no such reset, so a Dimension list already built keeps its old
        // entries.
        this.useDimension = useDimension;
        this.useDimensions = null;
        this.dimIndexMap = null;
        this.orgIndex = -1;
        this.accountIndex = -1;
    }

    private List<Dimension> useDimensions = null;

    @Override
    public List<Dimension> getUseDimensions() {
        // Built once in the order of useDimension: for numbers {A, B} the list is [map.get(A),
        // map.get(B)], and a number missing from the map gives a null entry.
        if (useDimensions == null) {
            if (getUseDimension() == null
                    || getUseDimension().length == 0
                    || getDimensionMap() == null
                    || getDimensionMap().isEmpty()) {
                throw new NullPointerException("dimension or dimensionMap is null.");
            }
            useDimensions = new ArrayList<>(getUseDimension().length);
            for (String dimNumber : getUseDimension()) {
                useDimensions.add(getDimensionMap().get(dimNumber));
            }
        }
        return useDimensions;
    }

    @Override
    public Map<String, Integer> getDimIndexMap() {
        // Builds a fresh map on every call and leaves the cached dimIndexMap alone; {A, B, C}
        // yields A=0, B=1, C=2.
        Map<String, Integer> dimIndexMap = Maps.newHashMapWithExpectedSize(useDimension.length);
        final int in = useDimension.length;
        for (int i = 0; i < in; i++) {
            dimIndexMap.put(useDimension[i], i);
        }
        return dimIndexMap;
    }
    private Map<String, Dimension> dimensionMap = null;

    @Override
    public void setDimensionMap(Map<String, Dimension> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }

    @Override
    public Map<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }
    private Map<String, Integer> dimIndexMap = null;

    private Map<String, Long> viewIds;

    @Override
    public int getDimensionIndex(String dimensionNumber) {
        // Cached lookup: with {A, B, C}, "B" gives 1 and an unknown number gives -1.
        if (dimIndexMap == null) {
            dimIndexMap = Maps.newHashMapWithExpectedSize(useDimension.length);
            final int in = useDimension.length;
            for (int i = 0; i < in; i++) {
                dimIndexMap.put(useDimension[i], i);
            }
        }
        Integer index = dimIndexMap.get(dimensionNumber);
        return index != null ? index : -1;
    }

    @Override
    public Map<String, Long> getViews() {
        // Loaded once for the business model and kept; the returned read-only view still reflects
        // later setViews or addView calls.
        if (viewIds == null) {
            // 缺省直接带默认缺省视图
            viewIds = BusinessModelServiceHelper.getViewIds(getBusModelId(), false);
            return Collections.unmodifiableMap(viewIds);
        }
        return Collections.unmodifiableMap(viewIds);
    }

    @Override
    public void setViews(Map<String, Long> views) {
        // Null keeps the current views; otherwise all previous entries are replaced by a copy of
        // the argument, so later changes to it are not seen here.
        if (views == null){
            return;
        }

        if (viewIds == null) {
            viewIds = new HashMap<>();
        }
        viewIds.clear();
        viewIds.putAll(views);
    }

    @Override
    public void addView(String dimNumber, Long viewId) {
        // Ids that IDUtils.isNull rejects are skipped; an existing entry for the same dimension
        // number is overwritten.
        if (IDUtils.isNull(viewId)){
            return;
        }

        if (viewIds == null) {
            viewIds = new HashMap<>();
        }
        viewIds.put(dimNumber,viewId);
    }

    @Override
    public void addViews(Map<String, Long> viewIds) {
        if (viewIds == null){
            return;
        }
        for (Map.Entry<String, Long> entry : viewIds.entrySet()) {
            addView(entry.getKey(), entry.getValue());
        }
    }

    /**
     * -1 stands for both "not computed" and "not found", so without an entity dimension the scan
     * repeats on every call.
     */
    private int orgIndex = -1;

    @Override
    public int getOrgDimIndex() {
        // Caches the first position matching the entity dimension's number; throws
        // NullPointerException if the array is null or empty.
        if (orgIndex == -1) {
            if (getUseDimension() == null
                    || getUseDimension().length == 0) {
                throw new NullPointerException("dimension or dimensionMap is null.");
            }
            final int in = getUseDimension().length;
            for (int i = 0; i < in; i++) {
                if (SysDimensionEnum.Entity.getNumber().equals(getUseDimension()[i])) {
                    orgIndex = i;
                    return orgIndex;
                }
            }
        } else {
            return orgIndex;
        }
        return orgIndex;
    }

    private int accountIndex = -1;

    @Override
    public int getAccountDimIndex() {
        // Same scheme as getOrgDimIndex, matching the account dimension's number.
        if (accountIndex == -1) {
            if (getUseDimension() == null
                    || getUseDimension().length == 0) {
                throw new NullPointerException("dimension or dimensionMap is null.");
            }
            final int in = getUseDimension().length;
            for (int i = 0; i < in; i++) {
                if (SysDimensionEnum.Account.getNumber().equals(getUseDimension()[i])) {
                    accountIndex = i;
                    return accountIndex;
                }
            }
        } else {
            return accountIndex;
        }
        return accountIndex;
    }

    @Override
    public Dimension getOrgDim() {
        // Null when the entity dimension is absent; otherwise getUseDimensions must succeed, which
        // needs a non-empty dimension map.
        if (getOrgDimIndex() == -1) {
            return null;
        }
        return getUseDimensions().get(getOrgDimIndex());
    }

    @Override
    public Dimension getAccountDim() {
        if (getAccountDimIndex() == -1) {
            return null;
        }
        return getUseDimensions().get(getAccountDimIndex());
    }

    @Override
    public boolean check() {
        return getUseDimension() != null
                && getUseDimension().length > 0
                && getDimensionMap() != null
                && !getDimensionMap().isEmpty();
    }

    @Override
    public abstract IOlapBase copy();
}
