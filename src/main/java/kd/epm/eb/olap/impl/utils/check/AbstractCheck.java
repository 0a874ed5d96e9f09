/*
 * Shared argument guards for the OLAP check classes. Each method returns quietly when its input is
 * usable and otherwise throws KDBizException with a message loaded from the epm-eb-olap resources.
 * A Long id counts as missing when it is null or zero, and a member id array counts as missing
 * when it is null or empty. Subclasses call these guards before any cache lookup or query, so
 * later code can unbox the ids without null checks.
 */
package kd.epm.eb.olap.impl.utils.check;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.olap.api.metadata.IKDCube;

public abstract class AbstractCheck {

    /**
     * Public and static, so subclasses without their own logger, such as CheckDataset and
     * CheckView, write through it. CheckCube and CheckMember hide it with private loggers of the
     * same name.
     */
    public static final Log log = LogFactory.getLog(AbstractCheck.class);

    public void checkParam(IKDCube cube) {
        // Unlike the Long overloads, this check tests the cube's id only for null, not for zero.
        if (cube == null || cube.getId() == null)
            throw new KDBizException(ResManager.loadKDString("维度体系检查错误，体系id不能为空。", "AbstractCheck_0",
                    "epm-eb-olap", new Object[0]));
    }


    public void checkParam(Long cubeId) {
        // The null test must come first, because cubeId == 0 unboxes the Long to compare its value
        // and would throw NullPointerException on null.
        if (cubeId == null || cubeId == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("维度体系检查错误，体系id不能为空。", "AbstractCheck_0", "epm-eb-olap", new Object[0]));
        }
    }


    public void checkParamByDataset(Long datasetId) {
        if (datasetId == null || datasetId == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("数据集id不能为空。", "AbstractCheck_1", "epm-eb-olap", new Object[0]));
        }
    }


    public void checkParamByDimension(Long dimensionId) {
        if (dimensionId == null || dimensionId == 0) {
            throw new KDBizException(ResManager.loadKDString("维度id不能为空或者为零。", "AbstractCheck_2",
                    "epm-eb-olap", new Object[0]));
        }
    }


    public void checkParamByView(Long viewId) {
        if (viewId == null || viewId == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("视图id不能为空或者为零。", "AbstractCheck_3", "epm-eb-olap", new Object[0]));
        }
    }


    public void checkParamByBusModel(Long busModelId) {
        if (busModelId == null || busModelId == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("业务模型id不能为空或者为零。", "AbstractCheck_4", "epm-eb-olap", new Object[0]));
        }
    }

    /**
     * Only the array itself is tested, so an array holding null elements passes.
     */
    public void checkParamByMember(Long[] memberIds) {
        if (memberIds == null || memberIds.length == 0) {
            throw new KDBizException(ResManager.loadKDString("维度成员id不能为空或者为零。", "AbstractCheck_5",
                    "epm-eb-olap", new Object[0]));
        }
    }


    /**
     * The cube id is checked before the dataset id, so when both are missing the caller sees the
     * cube message.
     */
    public void checkParam(Long cubeId, Long datasetId) {
        if (cubeId == null || cubeId == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("维度体系检查错误，体系id不能为空。", "AbstractCheck_0", "epm-eb-olap", new Object[0]));
        }
        if (datasetId == null || datasetId == 0) {
            throw new KDBizException(ResManager.loadKDString("维度体系检查错误，数据集id不能为空。", "AbstractCheck_6",
                    "epm-eb-olap", new Object[0]));
        }
    }
}
