/*
 * Refuses to delete dimension members while stored fact data still references them.
 * checkDeleteMember validates the cube, dimension and member ids, then expands the requested
 * members through the dimension cache into an ordered set of member numbers without duplicates. It
 * picks the datasets to scan and, for each dataset, queries only the numbers that exist in the
 * store, throwing KDBizException on the first returned row with a value. checkMember only
 * validates the cube and logs, and deleteMember has no body.
 */
package kd.epm.eb.olap.impl.utils.check;

import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IKDCube;

/**
 * 维度成员检查
 */
public class CheckMember extends AbstractCheck {

    private static final Log log = LogFactory.getLog(CheckMember.class);

    /**
     * @param cube        立方体
     * @param dimensionId 维度ID
     * @param viewId      数据视图ID
     * @param memberIds   需要检查的成员ID
     */
    public void checkMember(IKDCube cube, Long dimensionId, Long viewId, Long[] memberIds) {
        checkParam(cube);
        LogStats logStats = new LogStats("budget-data-log : ");
        logStats.addInfo("begin checkMember.");
        logStats.addInfo("end checkDimension.");
        log.info(logStats.toString());
    }

    public void deleteMember(IKDCube cube, Long dimensionId, Long viewId, Long[] memberIds) {

    }

    public void checkDeleteMember(IKDCube cube, Long dimensionId, Long[] memberIds) {
        checkDeleteMemberByShrek(cube, dimensionId, memberIds);
    }

    /**
     * @param cube        立方体
     * @param dimensionId 维度ID
     * @param memberIds   需要检查的成员ID
     */
    private void checkDeleteMemberByShrek(IKDCube cube, Long dimensionId, Long[] memberIds) {
        checkParam(cube);
        checkParamByDimension(dimensionId);
        checkParamByMember(memberIds);
        LogStats logStats = new LogStats("budget-olap-log : ");
        logStats.addInfo("begin-check-delete-member.");
        Set<String> memberNumbers = new LinkedHashSet<>();
        //检查需要删除的成员范围是否有数据
        Set<Long> queryDatasetId = Sets.newHashSetWithExpectedSize(32);
        Long cubeId = Long.valueOf(cube.getId());
        List<Member> memberList;

        // An unknown dimension leaves memberNumbers empty, which makes the method return below.
        // This is what keeps the later dimension.getNumber() calls from seeing null.
        Dimension dimension = cube.getModelCache().getDimension(dimensionId);
        if (dimension != null) {
            memberList = new LinkedList<>();

            Member memberCache = null;
            // Ids not found in the cached dimension are skipped silently. Repeated ids or
            // overlapping getAllMembers results only add duplicates, which the LinkedHashSet of
            // numbers removes while keeping their order.
            for (Long id : memberIds) {
                memberCache = dimension.getMember(id);
                if (memberCache != null) {
                    memberList.addAll(memberCache.getAllMembers());
                }
            }
            for (Member item : memberList) {
                memberNumbers.add(item.getNumber());
            }

            // For the Account dimension, each member supplies its own dataset id, so only those
            // datasets are scanned; for any other dimension the set stays empty here.
            boolean isAccount = SysDimensionEnum.Account.getNumber().equals(dimension.getNumber());
            if (isAccount) {
                for (Member item : memberList) {
                    queryDatasetId.add(item.getDatasetId());
                }
            }

        }

        if (memberNumbers.isEmpty()) {
            return;
        }
        try {
            // The set can be empty here only for a dimension other than Account, because an
            // Account dimension with any member added dataset ids above.
            if (queryDatasetId.isEmpty()) {
                List<Long> datasets = DatasetServiceHelper.queryDatasetIds(cubeId, dimensionId);
                if (datasets != null) {
                    queryDatasetId.addAll(datasets);
                }
            }
            for (Long datasetId : queryDatasetId) {
                SelectCommandInfo command = new SelectCommandInfo();
                command.addDims(new String[]{dimension.getNumber()});
                command.addMeasures(new String[]{"FMONEY"});

                Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
                // 只检查数据库中存在的成员
                Set<String> allMemberNumbers =
                        ShrekOlapServiceHelper.getAllMembers(cube.getModelCache().getModelobj(), dataset, dimension.getNumber());
                // Example: if the requested members expand to numbers A, A1 and A2 and the store
                // knows only A and A1 for this dataset, the filter below names A and A1. With no
                // overlap, the dataset is skipped without a query.
                Set<String> checkNumbers = new LinkedHashSet<>(memberNumbers);
                checkNumbers.retainAll(allMemberNumbers);
                if (checkNumbers.isEmpty()) {
                    continue;
                }
                // The filter limits the one selected dimension to the checked numbers, and the
                // reader excludes dynamically calculated results, so only stored data can trigger
                // the error.
                command.addFilter(dimension.getNumber(), checkNumbers.toArray(new String[0]));
                try (ShrekOlapReader shrekOlapReader = ShrekOlapServiceHelper.queryReaderByExcludeDynamicCalc
                        (
                                cube.getModelCache().getModelobj(), dataset, command, logStats)) {
                    while (shrekOlapReader.hasNext()) {
                        Object[] next = shrekOlapReader.next();
                        if (next != null && next[0] != null) {
                            // 当前要删除的维度成员存在数据，不能被删除。
                            throw new KDBizException(ResManager.loadKDString("当前要删除的维度成员存在数据，不能被删除。", "CheckMember_0",
                                    "epm-eb-olap", new Object[0]));
                        }
                    }
                }
            }
        } finally {
            // Runs on normal exit and on the thrown refusal alike, so the collected log entries
            // are written once the check has passed validation.
            logStats.add("end-check-delete-member.");
            log.info(logStats.toString());
        }
    }
}
