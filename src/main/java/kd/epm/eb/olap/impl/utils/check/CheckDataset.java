/*
 * Validates the cube and the dataset id, then writes begin and end markers for the dataset check
 * as one info entry through the inherited logger.
 */
package kd.epm.eb.olap.impl.utils.check;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IKDCube;

public class CheckDataset extends AbstractCheck {

    public void check(IKDCube cube, Long datasetId) {
        checkParam(cube);
        checkParamByDataset(datasetId);

        LogStats logStats = new LogStats("budget-data-log : ");
        logStats.addInfo("begin checkDataset." +
                " datasetId = " + datasetId);

        logStats.addInfo("end checkDataset");
        log.info(logStats.toString());
    }
}
