/*
 * Decides whether a cube may be deleted by scanning its stored fact data. checkDeleteCube gathers
 * the datasets to inspect, reads each one that exists in the store, and throws KDBizException on
 * the first row with a value. When database storage is not started, the check passes without any
 * read. The deleteCube methods only validate the cube id, and checkCube has no body. The
 * one-argument overloads pass a null dataset id, which means all datasets of the cube.
 */
package kd.epm.eb.olap.impl.utils.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.api.metadata.IKDCube;

public class CheckCube extends AbstractCheck {

    private static final Log log = LogFactory.getLog(CheckCube.class);

    public synchronized void checkCube(IKDCube cube, Long datasetId, Long[] versionIds) {
    }

    public void deleteCube(Long cubeId) {
        deleteCube(cubeId, null);
    }

    public synchronized void deleteCube(Long cubeId, Long datasetId) {
        checkParam(cubeId);
    }

    /**
     * 检查是否允许删除体系
     *
     * @param cubeId 体系id
     */
    public void checkDeleteCube(Long cubeId) {
        checkDeleteCube(cubeId, null);
    }

    /**
     * 检查是否允许删除体系
     *
     * @param cubeId    体系id
     * @param datasetId 数据集id
     */
    public void checkDeleteCube(Long cubeId, Long datasetId) {
        checkParam(cubeId);
        // 是否已启用数据库存储
        if (!ShrekOlapServiceHelper.isStartShrek()) {
            // Nothing is read in this case, so deletion is allowed without querying any fact data.
            return;
        }
        //  获取模型信息
        Model model = ModelCacheContext.getOrCreate(cubeId).getModelobj();

        List<Dataset> datasetArr = new ArrayList<>(16);

        // A model built by EB is treated as one dataset whose id and number are the model's own.
        // Other models use the given dataset or, when it is null or zero, every dataset id queried
        // for the cube.
        if (model.isModelByEB()) {
            Dataset dataset = new Dataset(model.getId(), model.getNumber());
            datasetArr.add(dataset);
        } else {
            Long[] datasetIds;
            if (datasetId != null && datasetId != 0) {
                datasetIds = new Long[]{datasetId};
            } else {
                datasetIds = DatasetServiceHelper.queryDatasetIds(cubeId);
            }
            DynamicObjectCollection datasetDyns = DatasetServiceHelper.loadDatasets(datasetIds);
            // A null collection leaves the list empty, so the loop below reads nothing and the
            // check passes.
            if (datasetDyns != null) {
                for (DynamicObject datasetDyn : datasetDyns) {
                    datasetArr.add(Dataset.of(datasetDyn));
                }
            }
        }
        SelectCommandInfo command = new SelectCommandInfo();
        command.addDims(new String[]{SysDimensionEnum.Account.getNumber()});
        command.addMeasures(new String[]{"FMONEY"});
        // Only the Account dimension and the FMONEY measure are selected, with empty cells and
        // dynamically calculated results excluded, so a returned row reflects stored amounts.
        command.setExcludeNull(true);
        // 过虑动态计算维度结果
        command.setExcludeDynamicCalcResult(true);

        for (Dataset e : datasetArr) {
            // Datasets with no cube in the store are skipped. The try-with-resources closes each
            // reader even when the exception below is thrown mid-scan.
            if (ShrekOlapServiceHelper.existCube(model, e)) {
                try (ShrekOlapReader shrekOlapReader = ShrekOlapServiceHelper.queryReaderByExcludeDynamicCalc(model, e, command, null)) {
                    while (shrekOlapReader.hasNext()) {
                        Object[] next = shrekOlapReader.next();
                        if (next != null && next[0] != null) {
                            // 数据事实表里还检查到有数据，不能删除体系
                            throw new KDBizException(ResManager.loadKDString("数据事实表里还检查到有数据，不能删除体系",
                                    "CheckCube_1", "epm-eb-olap", new Object[0]));
                        }
                    }
                }
            }
        }
    }
}
