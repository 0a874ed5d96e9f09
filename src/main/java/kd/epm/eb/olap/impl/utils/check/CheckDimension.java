/*
 * Guards the deletion of a dimension; the check overloads and delete have empty bodies.
 * checkDelete validates the cube and the dimension id, then takes one of two paths. With a dataset
 * id, it reads that dataset's fact data and refuses if any row holds a value in its first column.
 * Otherwise, it queries the user-defined member tree for members of this model and dimension whose
 * source is a manual addition, a system import or a file import, and refuses if one exists.
 */
package kd.epm.eb.olap.impl.utils.check;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.olap.api.metadata.IKDCube;

public class CheckDimension extends AbstractCheck {

    public void check(IKDCube cube, Long[] dimensionIds) {

    }


    public void check(IKDCube cube, Long dimensionId, Long viewId) {
    }

    public void check(IKDCube cube, Long datasetId, Long dimensionId, Long viewId) {
    }

    public void checkDelete(IKDCube cube, Long datasetId, Long dimensionId) {
        checkParam(cube);
        checkParamByDimension(dimensionId);

        Long cubeId = Long.valueOf(cube.getId());

        // A null or zero dataset id selects the member-table path below instead of a fact data
        // scan.
        if (datasetId != null && datasetId != 0) {
            IModelCacheHelper modelCache = cube.getModelCache();
            // 是否存在有数据的成员
            SelectCommandInfo command = new SelectCommandInfo();
            // Every dimension number of the dataset is selected and no filter on dimensionId is
            // added, so the scan covers the whole dataset rather than only this dimension's
            // members.
            command.addDims(modelCache.getDimensionNums(datasetId));
            Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
            try (ShrekOlapReader shrekOlapReader = ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(), dataset, command, null)) {
                while (shrekOlapReader.hasNext()) {
                    Object[] next = shrekOlapReader.next();
                    if (next != null && next[0] != null) {
                        // 数据事实表里还检查到有数据，不能删除维度
                        throw new KDBizException(ResManager.loadKDString("数据事实表里还检查到有数据，不能删除维度",
                                "CheckDimension_1", "epm-eb-olap", new Object[0]));
                    }
                }
            }
        } else {
            // Only members whose membersource is one of these three indexes are counted; members
            // with any other source do not block deletion.
            Set<String> memberSourceSet = new HashSet<>();
            memberSourceSet.add(MemberSourceEnum.ADD.getIndex());
            memberSourceSet.add(MemberSourceEnum.SYSTEM_IMPORT.getIndex());
            memberSourceSet.add(MemberSourceEnum.FILE_IMPORT.getIndex());
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("model", "=", cubeId));
            builder.add(new QFilter("dimension", "=", dimensionId));
            builder.add(new QFilter("membersource", "in", memberSourceSet));
            // Only the id field is selected and the trailing 1 caps the result at one row, since a
            // single match is enough to refuse. The DataSet is closed by try-with-resources.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryMemberCount", "epm_userdefinedmembertree", "id", builder.toArrays(), null, 1)) {
                if (ds != null && ds.hasNext()) {
                    throw new KDBizException(ResManager.loadKDString("当前维度下还有未删除的成员，不能删除维度。", "CheckDimension_0",
                            "epm-eb-olap", new Object[0]));
                }
            }
        }
    }


    public void delete(IKDCube cube, Long datasetId, Long dimensionId) {
    }
}
