/*
 * Reads and writes rows of the eb_analysiscanvas_dataset entity and converts them to and from
 * AnalysisCanvasDataset objects. Each load method queries by one key (dataset, box, box plus
 * dataset, or canvas), selects the same seven fields and maps rows through transToModel; the list
 * variants return an immutable empty list when nothing matches. add turns models into new entity
 * objects with fresh ids, saves them in one transaction and copies the stored ids back onto the
 * caller's models. deleteById removes rows by primary key in the same transactional way.
 */
package kd.epm.eb.olap.analysiscanvas.service;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 数据集所使用的测算Cube管理的service
 *
 */
public class AnalysisCanvasDatasetService {

    /**
     * Entity targeted by every query, save and delete here; the field names used below, including
     * bseq for the sequence, must match it.
     */
    private static final String ENTITY_NAME = "eb_analysiscanvas_dataset";

    /**
     * Holder class: the JVM creates the single instance once, on the first getInstance call,
     * without explicit locking.
     */
    private static class InnerClass {
        private static final AnalysisCanvasDatasetService instance = new AnalysisCanvasDatasetService();
    }

    public static AnalysisCanvasDatasetService getInstance() {
        return AnalysisCanvasDatasetService.InnerClass.instance;
    }

    private AnalysisCanvasDatasetService() {

    }

    /**
     * 根据数据集id加载沙盒维度序号最大的记录
     *
     * @param datasetId 数据集id
     * @return
     */
    public AnalysisCanvasDataset loadMaxSeqByDataset(Long datasetId) {
        // Sorting by bseq descending with a limit of 1 returns only the highest-sequence row, e.g.
        // rows with bseq 1, 2 and 3 yield the 3 row; the caller adds one to it for the next
        // sandbox number.
        DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME,
                "id,dataset,canvasid,analysiscubeid,analysiscubenum,boxid,bseq",
                new QFilter[]{new QFilter("dataset", "=", datasetId)}, "bseq desc", 1);

        // No row for this dataset yet; null tells the caller to generate a new cube id.
        if (CollectionUtils.isEmpty(dataList)) {
            return null;
        }

        return this.transToModel(dataList.get(0));
    }

    /**
     * 是否存在使用某个olap Cube的记录
     *
     * @param analysisCubeId
     * @return
     */
    public boolean hasUseAnalysisCube(Long analysisCubeId) {
        // Called after rows are deleted, to decide whether a cube is still referenced by any
        // record.
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{new QFilter("analysiscubeid", "=", analysisCubeId)});
    }

    /**
     * 根据组件盒子id和数据集id加载
     */
    public AnalysisCanvasDataset loadByBox(Long boxId, Long datasetId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME,
                "id,dataset,canvasid,analysiscubeid,analysiscubenum,boxid,bseq",
                new QFilter[]{new QFilter("boxid", "=", boxId).and("dataset", "=", datasetId)});

        if (dynamicObject == null) {
            return null;
        }

        return this.transToModel(dynamicObject);
    }

    /**
     * 根据组件盒子id加载
     */
    public List<AnalysisCanvasDataset> loadByBox(Long boxId) {
        DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME,
                "id,dataset,canvasid,analysiscubeid,analysiscubenum,boxid,bseq",
                new QFilter[]{new QFilter("boxid", "=", boxId)});

        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyList();
        }

        return dataList.stream().map(this::transToModel).collect(Collectors.toList());
    }

    /**
     * 根据分析看板id加载数据集对应的OLAP Cube
     */
    public List<AnalysisCanvasDataset> loadByCanvas(Long canvasId) {
        DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME,
                "id,dataset,canvasid,analysiscubeid,analysiscubenum,boxid,bseq",
                new QFilter[]{new QFilter("canvasid", "=", canvasId)});

        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyList();
        }

        return dataList.stream().map(this::transToModel).collect(Collectors.toList());
    }

    /**
     * 根据数据集id加载组件盒子和Olap Cube关联的记录
     */
    public List<AnalysisCanvasDataset> loadByDataset(Long datasetId) {
        DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME,
                "id,dataset,canvasid,analysiscubeid,analysiscubenum,boxid,bseq",
                new QFilter[]{new QFilter("dataset", "=", datasetId)});

        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyList();
        }

        return dataList.stream().map(this::transToModel).collect(Collectors.toList());
    }

    /**
     * 新增数据集组件盒子关联的Cube使用记录
     */
    public void add(List<AnalysisCanvasDataset> models) {
        // Conversion runs before the transaction opens; each object gets a new global id, so this
        // method only inserts and ignores any id already on the models.
        DynamicObject[] objects = models.stream().map(this::packageDynamicObject).toArray(DynamicObject[]::new);
        // TX.required joins a running transaction or starts one; try-with-resources closes the
        // handle after a rollback mark if saving failed.
        try (TXHandle tx = TX.required()) {
            try {
                // The loop that follows pairs each saved object with the model at the same index,
                // so it relies on save returning results in input order; afterwards every passed
                // model carries its stored id.
                Object[] saveRets = SaveServiceHelper.save(objects);
                // 保存成功之后 更新Id
                for (int i = 0; i < saveRets.length; i++) {
                    Object saveRet = saveRets[i];
                    AnalysisCanvasDataset newModel = this.transToModel((DynamicObject) saveRet);

                    AnalysisCanvasDataset model = models.get(i);
                    model.setId(newModel.getId());
                }
            } catch (Throwable e) {
                // Rollback undoes the whole batch, then the error is rethrown as a business
                // exception carrying only the message.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 根据主键id删除
     */
    public void deleteById(List<Long> ids) {
        try (TXHandle tx = TX.required()) {
            try {
                // One delete with an in filter removes all listed rows inside the same
                // transaction.
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", ids)});
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Maps one row to a new model; add also uses it to read ids back from saved objects, which
     * carry the same field names as queried rows.
     */
    public AnalysisCanvasDataset transToModel(DynamicObject dynamicObject) {
        AnalysisCanvasDataset model = new AnalysisCanvasDataset();

        model.setId(dynamicObject.getLong("id"));
        model.setDataset(dynamicObject.getLong("dataset"));
        model.setCanvasId(dynamicObject.getLong("canvasid"));
        model.setAnalysisCubeId(dynamicObject.getLong("analysiscubeid"));
        model.setAnalysisCubeNum(dynamicObject.getString("analysiscubenum"));
        model.setBoxId(dynamicObject.getLong("boxid"));
        model.setSeq(dynamicObject.getInt("bseq"));

        return model;
    }

    // model转动态属性
    private DynamicObject packageDynamicObject(AnalysisCanvasDataset model) {
        // A fresh id on every call, so packing the same model twice yields two separate rows.
        Long id = GlobalIdUtil.genGlobalLongId();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);

        dynamicObject.set("id", id);
        dynamicObject.set("dataset", model.getDataset());
        dynamicObject.set("canvasid", model.getCanvasId());
        dynamicObject.set("analysiscubeid", model.getAnalysisCubeId());
        dynamicObject.set("analysiscubenum", model.getAnalysisCubeNum());
        dynamicObject.set("boxid", model.getBoxId());
        dynamicObject.set("bseq", model.getSeq());

        return dynamicObject;
    }

}
