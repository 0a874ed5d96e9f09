/*
 * Runs the same kind of drill through DiffAnalyzeService, which takes a DrillQueryRequest of ids,
 * dimensions and data rows instead of a prepared DrillQuery. setUp saves four cells, for E0101 and
 * E0102 in FY2024.M01 and M02, and the test reuses cell, dim, row and assertNumbers from
 * DrillUtilsTest. The period FY2024.M02 sits either among the common dimensions or, when periodCol
 * is set, as the column dimension. As a column dimension it adds a slot to each result key.
 */
package kd.epm.eb.olap.service;

import static kd.epm.eb.olap.impl.utils.DrillUtilsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.service.request.DrillQueryRequest;
import standin.Seed;

class DiffAnalyzeServiceTest {

    @BeforeEach
    void setUp() {
        Seed.load("seed.json");
        List<IKDCell> cells = new ArrayList<>();
        cells.add(cell("E0101", "FY2024.M01", "100"));
        cells.add(cell("E0101", "FY2024.M02", "80"));
        cells.add(cell("E0102", "FY2024.M01", "50"));
        cells.add(cell("E0102", "FY2024.M02", "40"));
        // These are the same model, business model and dataset ids as in DrillUtilsTest, whose dim
        // helper reads model 1's cache.
        new OlapServiceCaller().save(KDOlapRequestUtils.of(1L, 31L, 21L, cells));
    }

    static Map<MembersKey, Object[]> drill(IDataRow... rows) {
        return drill(false, rows);
    }

    static Map<MembersKey, Object[]> drill(boolean periodCol, IDataRow... rows) {
        DrillQueryRequest request = new DrillQueryRequest();
        request.setModelId(1L);
        request.setBizModelId(31L);
        request.setDatasetId(21L);
        request.setRowDims(Collections.singletonList(dim("Entity", "E0101", "E0102")));
        request.setColDims(periodCol ? Collections.singletonList(dim("BudgetPeriod", "FY2024.M02")) : new ArrayList<>());
        request.setCommDims(new ArrayList<>(Arrays.asList(dim("Account", "A001"), dim("Version", "V1"),
                dim("DataType", "Budget"), dim("AuditTrail", "EntityInput"), dim("Currency", "CNY"),
                dim("ChangeType", "CurrentPeriod"), dim("Metric", "Money"))));
        // Without a period column, the period is appended as the last common dimension, so every
        // request carries it exactly once.
        if (!periodCol) {
            request.getCommDims().add(dim("BudgetPeriod", "FY2024.M02"));
        }
        request.setDataRows(new ArrayList<>(Arrays.asList(rows)));
        return DiffAnalyzeService.getInstance().drill(request);
    }

    static Object[] values(Map<MembersKey, Object[]> result, Object... members) {
        // Slot 0 of the key stays null, followed by the row member and then any column member,
        // matching how the drill keys its results.
        Object[] key = new Object[members.length + 1];
        System.arraycopy(members, 0, key, 1, members.length);
        Object[] values = result.get(new MembersKey(key));
        assertNotNull(values, Arrays.toString(members) + " in " + result.keySet());
        return values;
    }

    @Test
    void drillComputesDiffRatioAndCustomRows() {
        IDataRow mom = row("E", DataRowEnum.CUSTOM, null, null, null);
        // The expression is set after row() has built this custom row with a null one.
        mom.setExpression("monthOnMonth(A)");
        mom.setRefIndex("A");
        IDataRow custom = row("F", DataRowEnum.CUSTOM, null, null, null);
        custom.setExpression("=A*2-B");
        Map<MembersKey, Object[]> result = drill(row("A", DataRowEnum.DATA, "FY2024.M02", null, null),
                row("B", DataRowEnum.DATA, "FY2024.M01", null, null),
                row("C", DataRowEnum.DIFF, null, null, null), row("D", DataRowEnum.RATIO, null, null, null), mom, custom);
        // F = 80 * 2 - 100 = 60 for E0101 and 40 * 2 - 50 = 30 for E0102. E is (80 - 100) / 100 =
        // -0.2, the same as ratio row D.
        assertNumbers(values(result, "E0101"), "80", "100", "-20", "-0.2", "-0.2", "60");
        assertNumbers(values(result, "E0102"), "40", "50", "-10", "-0.2", "-0.2", "30");
    }

    /** Rows led from the column's period: "0" the period itself, "-1" the one before (checked against the period members). */
    @Test
    void drillWithPeriodLeads() {
        Map<MembersKey, Object[]> result = drill(true, row("A", DataRowEnum.DATA, null, "0", null),
                row("B", DataRowEnum.DATA, null, "-1", null),
                row("C", DataRowEnum.DIFF, null, null, null), row("D", DataRowEnum.RATIO, null, null, null));
        // The keys now hold the column member too, so values() takes both the entity and
        // FY2024.M02.
        assertNumbers(values(result, "E0101", "FY2024.M02"), "80", "100", "-20", "-0.2");
        assertNumbers(values(result, "E0102", "FY2024.M02"), "40", "50", "-10", "-0.2");
    }

    /** A row without a lead beside a led row still reads the column's period. */
    @Test
    void drillWithALeadOnOneRowOnly() {
        // Row A has no lead and no period of its own, yet it still gives 80, so B's lead of -1
        // does not shift it.
        Map<MembersKey, Object[]> result = drill(true, row("A", DataRowEnum.DATA, null, null, null),
                row("B", DataRowEnum.DATA, null, "-1", null), row("C", DataRowEnum.DIFF, null, null, null));
        assertNumbers(values(result, "E0101", "FY2024.M02"), "80", "100", "-20");
        assertNumbers(values(result, "E0102", "FY2024.M02"), "40", "50", "-10");
    }
}
