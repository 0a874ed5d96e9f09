/*
 * Finds or creates, per canvas box and dataset, an OLAP calculation cube holding a sandbox
 * dimension, and removes those sandbox members and unused cubes when boxes are deleted.
 * getAnalysisDataset goes through a Guava loading cache; a miss reads the stored record and, if
 * none exists, createAnalysisDataSet takes a per-dataset distributed lock, reuses the dataset's
 * cube id or generates one, builds the cube, adds one sandbox member numbered by the next sequence
 * and saves the record. Every cube call runs with an analysis context set on OlapContext, cleared
 * in a finally block. delSandboxMember drops members, cache entries and records, then drops any
 * cube no record still uses.
 */
package kd.epm.eb.olap.analysiscanvas.service;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @Description 分析看板数据集Cube管理service
 *
 */
public class AnalysisCubeService {

    private static final Log log = LogFactory.getLog(AnalysisCubeService.class);

    private static class InnerClass {
        private static final AnalysisCubeService instance = new AnalysisCubeService();
    }

    public static AnalysisCubeService getInstance() {
        return AnalysisCubeService.InnerClass.instance;
    }

    /**
     * Separator for cache keys; loadAnalysisDs splits on the same character, so both must change
     * together. The parts are numbers, so they never contain it.
     */
    private final String CACHE_SPLIT_CHAR = ":";

    /**
     * Records keyed by canvas:box:dataset; entries leave only through size or idle eviction, or
     * explicitly when delSandboxMember deletes a box.
     */
    private final LoadingCache<String, AnalysisCanvasDataset> analysisDsCache;

    private AnalysisCubeService() {
        // Up to 500 keys are kept; an entry unused for 48 hours is dropped and reloaded on next
        // access.
        final int MAX_SIZE = 500;
        final int OVER_TIME = 48;

        analysisDsCache = CacheBuilder.newBuilder().maximumSize(MAX_SIZE).expireAfterAccess(OVER_TIME, TimeUnit.HOURS).build(new CacheLoader<String, AnalysisCanvasDataset>() {
            @Override
            public AnalysisCanvasDataset load(@NotNull String key) {
                // A miss either reads the database or creates the cube; the returned record stays
                // cached until evicted.
                return loadAnalysisDs(key);
            }
        });
    }

    /**
     * 加载分析看板-组件盒子-数据集所关联OLAP Cube
     *
     * @param canvasId  看板id
     * @param boxId     组件盒子id
     * @param datasetId 数据集id
     * @return
     */
    public AnalysisCanvasDataset getAnalysisDataset(long canvasId, long boxId, long datasetId) {
        String key = getCacheKey(canvasId, boxId, datasetId);

        // getUnchecked wraps an exception from the loader, such as the lock-timeout business
        // exception, in an unchecked exception; concurrent calls for one key wait for a single
        // load.
        return this.analysisDsCache.getUnchecked(key);
    }

    /**
     * 获取分析Cube缓存的key
     *
     * @param canvasId
     * @param boxId
     * @param datasetId
     * @return
     */
    private String getCacheKey(long canvasId, long boxId, long datasetId) {
        // Example: canvas 10, box 20, dataset 30 give the key "10:20:30".
        return canvasId + CACHE_SPLIT_CHAR + boxId + CACHE_SPLIT_CHAR + datasetId;
    }

    /**
     * 查询分析Cube
     *
     * @param key 缓存key
     * @return
     */
    private AnalysisCanvasDataset loadAnalysisDs(String key) {
        String[] arr = key.split(CACHE_SPLIT_CHAR);
        long canvasId = Long.parseLong(arr[0]);
        long boxId = Long.parseLong(arr[1]);
        long datasetId = Long.parseLong(arr[2]);

        // 数据库中已存在则直接返回，不存在则加分布式锁创建
        AnalysisCanvasDataset analysisCanvasDataset = AnalysisCanvasDatasetService.getInstance().loadByBox(boxId, datasetId);

        if (analysisCanvasDataset == null) {
            analysisCanvasDataset = this.createAnalysisDataSet(canvasId, boxId, datasetId);
        }

        return analysisCanvasDataset;
    }


    /**
     * 为数据集新建一个临时使用的cube，供沙盒数据使用
     *
     * @param boxId     组件盒子id
     * @param datasetId 组件盒子中使用的数据集id
     * @return
     */
    private AnalysisCanvasDataset createAnalysisDataSet(long canvasId, long boxId, long datasetId) {
        // 创建cube时需要加分布式锁
        DLock dLock = DLock.create("bgm/analysis/dataset/create/" + datasetId);
        dLock.fastMode();

        final long TIME_OUT = 5 * 1000;
        // Waits up to 5000 ms; a caller that cannot get the lock fails with a business exception
        // rather than building a second cube.
        boolean lockFlag = dLock.tryLock(TIME_OUT);
        if (!lockFlag) {
            throw new KDBizException(ResManager.loadKDString("当前组件数据集的测算cube创建中，请稍后再试", "AnalysisCubeService_1", "epm-eb-olap"));
        }

        try {
            // The lock is keyed by dataset alone, so boxes sharing a dataset run here one at a
            // time and cannot pick the same sequence number.
            AnalysisCanvasDataset analysisCanvasDataset = AnalysisCanvasDatasetService.getInstance().loadByBox(boxId, datasetId);
            // 加锁之后再检查一遍是否存在，此前可能已被其他加锁者创建
            if (analysisCanvasDataset != null) {
                return analysisCanvasDataset;
            }

            int boxSeq = 0;
            // Example: if the dataset's highest stored sequence is 3, its cube id is reused and
            // this box gets 4; with no record yet a new cube id is generated and the box gets 1.
            AnalysisCanvasDataset analysisDs = AnalysisCanvasDatasetService.getInstance().loadMaxSeqByDataset(datasetId);
            Long analysisCubeId;
            // 数据集已有测算cube时复用，沙盒序号在最大序号基础上递增
            if (analysisDs != null) {
                analysisCubeId = analysisDs.getAnalysisCubeId();
                boxSeq = analysisDs.getSeq() == null ? 0 : analysisDs.getSeq();
            } else {
                analysisCubeId = ID.genLongId();
            }
            boxSeq++;

            DynamicObject datasetObj = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");
            DynamicObject modelObj = datasetObj.getDynamicObject("model");
            // 设置分析上下文，后续cube操作使用
            OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));
            Dataset dataset = Dataset.of(datasetObj);
            Model model = Model.of(modelObj);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());

            // 创建CUBE
            ShrekOlapServiceHelper.createCube(model, dataset, modelCache, ShrekConfigServiceHelper.getBgMDConfig());

            // 后加入沙盒维度
            this.addSandboxDimension(boxSeq, model, dataset, modelCache);

            // 拼接测算cube编码
            String analysisCubeNumber = "CUBE" + dataset.getNumber() + "_ANA" + analysisCubeId;

            // The record is built only after the cube and member exist; e.g. dataset number DS01
            // and cube id 123 give cube number CUBEDS01_ANA123.
            AnalysisCanvasDataset canvasDataset = new AnalysisCanvasDataset();
            canvasDataset.setDataset(datasetId);
            canvasDataset.setCanvasId(canvasId);
            canvasDataset.setAnalysisCubeId(analysisCubeId);
            canvasDataset.setAnalysisCubeNum(analysisCubeNumber);
            canvasDataset.setBoxId(boxId);
            canvasDataset.setSeq(boxSeq);

            // 保存到数据库
            AnalysisCanvasDatasetService.getInstance().add(Collections.singletonList(canvasDataset));

            // add has by now written the stored id onto this object, which the cache then keeps.
            return canvasDataset;
        } finally {
            // Runs on every exit, failures included, so the context does not outlive this call and
            // the lock is always released.
            OlapContext.clearAnalysisContext();
            dLock.unlock();
        }

    }

    /**
     * 保存组件盒子时，为看板中用到的数据集同步测算cube，
     * 已被删除的数据集对应的关联记录会被删除
     *
     * @param canvasId
     * @return
     */
    public void syncForSaveBox(long canvasId, long boxId) {
        // Each distinct dataset already on the canvas gets a record for this box;
        // createAnalysisDataSet is called directly, so the cache is neither read nor filled.
        List<AnalysisCanvasDataset> canvasDatasetList = AnalysisCanvasDatasetService.getInstance().loadByCanvas(canvasId);
        // 去重
        Set<Long> datasetList = canvasDatasetList.stream().map(AnalysisCanvasDataset::getDataset).collect(Collectors.toSet());

        List<Long> notExistsDSIds = new ArrayList<>(16);
        datasetList.forEach(datasetId -> {
            try {
                // 加载数据集
                DynamicObject datasetObj = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");

                // 数据集已被删除但仍存在于看板中，记录下来后续删除
                if (datasetObj == null) {
                    notExistsDSIds.add(datasetId);
                    return;
                }

                // Returns the existing record if this box already has one for the dataset; a lock
                // timeout here propagates, ends the loop and skips the deletion below.
                this.createAnalysisDataSet(canvasId, boxId, datasetId);
            } finally {
                OlapContext.clearAnalysisContext();
            }
        });

        // 不存在的数据集对应的记录删除
        if (CollectionUtils.isNotEmpty(notExistsDSIds)) {
            // Every record whose dataset is gone is removed, whichever box it belongs to.
            List<Long> recordIds = canvasDatasetList.stream().filter(ds -> notExistsDSIds.contains(ds.getDataset()))
                    .map(AnalysisCanvasDataset::getId).collect(Collectors.toList());
            AnalysisCanvasDatasetService.getInstance().deleteById(recordIds);
        }
    }

    /**
     * 组件盒子删除后，清理组件盒子对应的沙盒成员、缓存和业务库记录，
     * 并删除不再被使用的测算Cube
     *
     * @param boxIdList 删除的组件盒子id
     * @return
     */
    public void delSandboxMember(List<Long> boxIdList) {
        boxIdList.forEach(boxId -> {
            List<AnalysisCanvasDataset> canvasDatasetList = AnalysisCanvasDatasetService.getInstance().loadByBox(boxId);
            canvasDatasetList.forEach(ds -> {
                try {
                    // 加载数据集
                    DynamicObject datasetObj = BusinessDataServiceHelper.loadSingleFromCache(ds.getDataset(), "eb_dataset");
                    // Records without a sequence, or whose dataset or model no longer exists, have
                    // no member to drop and are skipped here; their rows are still deleted below.
                    if (datasetObj == null || ds.getSeq() == null) {
                        return;
                    }
                    DynamicObject modelObj = datasetObj.getDynamicObject("model");
                    if (modelObj == null) {
                        return;
                    }

                    // The context points at this record's cube while its member is dropped; the
                    // finally block clears it whether or not the drop succeeds.
                    OlapContext.setAnalysisContext(new AnalysisContext(ds.getAnalysisCubeId()));

                    Dataset dataset = Dataset.of(datasetObj);
                    Model model = Model.of(modelObj);

                    // 删除沙盒成员数据
                    this.delSandboxMember(ds.getSeq(), model, dataset);
                } finally {
                    OlapContext.clearAnalysisContext();
                }
            });

            if (CollectionUtils.isNotEmpty(canvasDatasetList)) {
                // 清除组件盒子对应的缓存
                canvasDatasetList.forEach(ds -> {
                    // Rebuilds the key getAnalysisDataset uses, so the next request reloads
                    // instead of returning the deleted record.
                    String key = this.getCacheKey(ds.getCanvasId(), ds.getBoxId(), ds.getDataset());
                    this.analysisDsCache.invalidate(key);
                });


                // 删除数据库记录
                List<Long> dsIds = canvasDatasetList.stream().map(AnalysisCanvasDataset::getId).collect(Collectors.toList());
                // Rows are deleted before the usage check below; otherwise this box's own rows
                // would still count as using the cube.
                AnalysisCanvasDatasetService.getInstance().deleteById(dsIds);

                // 测算Cube不再被任何记录使用时，删除该Cube
                canvasDatasetList.forEach(ds -> {
                    // A cube shared with other boxes of the dataset survives until its last record
                    // is gone.
                    if (!AnalysisCanvasDatasetService.getInstance().hasUseAnalysisCube(ds.getAnalysisCubeId())) {
                        this.dropAnalysisDataSet(ds);
                    }
                });
            }
        });
    }

    /**
     * 删除Olap中的临时Cube数据
     *
     * @param canvasDataset
     */
    private void dropAnalysisDataSet(AnalysisCanvasDataset canvasDataset) {
        long datasetId = canvasDataset.getDataset();
        // The drop lock is keyed by cube id, separate from the per-dataset creation lock.
        long analysisCubeId = canvasDataset.getAnalysisCubeId();

        // 删除临时CUBE的时候考虑分布式
        DLock dLock = DLock.create("bgm/analysis/dataset/drop/" + analysisCubeId);
        dLock.fastMode();

        final long TIME_OUT = 5 * 1000;
        boolean lockFlag = dLock.tryLock(TIME_OUT);
        // Unlike creation, a lock timeout is not an error here: the drop is skipped and the cube
        // is left in place.
        if (!lockFlag) {
            return;
        }

        try {
            DynamicObject datasetObj = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");

            // 数据集已被删除时不处理
            if (datasetObj == null) {
                // Without the dataset or its model there is nothing to build the drop call from,
                // so the cube is left.
                return;
            }

            DynamicObject modelObj = datasetObj.getDynamicObject("model");
            if (modelObj == null) {
                return;
            }

            OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));

            Dataset dataset = Dataset.of(datasetObj);
            Model model = Model.of(modelObj);

            // 删除CUBE
            ShrekOlapServiceHelper.dropCube(model, Collections.singletonList(dataset));
        } finally {
            OlapContext.clearAnalysisContext();
            dLock.unlock();
        }
    }


    /**
     * 为测算Cube加入沙盒维度，并写入当前序号对应的沙盒成员
     *
     * @param seq          沙盒维度成员序号
     * @param model        模型对象
     * @param dataset      cube对应的数据集
     * @param modelCache   模型缓存
     * @return
     */
    private void addSandboxDimension(int seq, Model model, Dataset dataset, IModelCacheHelper modelCache) {
        Dimension dimension = new Dimension();
        dimension.setNumber(SysDimensionEnum.Sandbox.getNumber());
        dimension.setShortNumber(SysDimensionEnum.Sandbox.getShortNumber());

        // 构建沙盒成员
        Member member = new Member();
        // Member number is the dimension short number followed by the sequence, e.g. seq 4 appends
        // "4"; delSandboxMember builds the same string to remove it.
        member.setNumber(dimension.getShortNumber() + seq);

        // Maps the dimension number to the single member to add; the dimension uses the
        // stored-dimension config, while the cube itself was created with the BgMD config.
        Map<String, List<Member>> memberMap = ImmutableMap.of(dimension.getNumber(), Collections.singletonList(member));

        // 使用存储维度配置
        ShrekOlapServiceHelper.addCubeDimension(model, dataset, Collections.singletonList(dimension), memberMap, modelCache, ShrekConfigServiceHelper.getStoredConfig());
    }

    /**
     * 删除测算Cube中当前序号对应的沙盒成员
     *
     * @param seq          沙盒维度成员序号
     * @param model        模型对象
     * @param dataset      cube对应的数据集
     * @return
     */
    private void delSandboxMember(int seq, Model model, Dataset dataset) {
        // 构建要删除的沙盒成员
        String dimNumber = SysDimensionEnum.Sandbox.getNumber();

        Dimension dimension = new Dimension();
        dimension.setNumber(dimNumber);
        dimension.setShortNumber(SysDimensionEnum.Sandbox.getShortNumber());
        // Must match the number built in addSandboxDimension, or the drop targets a member that
        // was never added.
        List<String> memNumberList = Collections.singletonList(dimension.getShortNumber() + seq);

        ShrekOlapServiceHelper.dropCubeMembers(model, Collections.singletonList(dataset), dimNumber, memNumberList);
    }
}
