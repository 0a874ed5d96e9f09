/*
 * Drives the drill path of OlapServiceCaller from start to finish. setUp loads the seed and saves
 * seven cells for account A001. request() builds a DrillQuery with Entity E0101 and E0102 on rows,
 * no column dimensions, and every other dimension fixed as a common member, with period
 * FY2024.M02. Each test passes data rows, and drill() turns them into one value array per entity,
 * in row order. The row, dim, cell and assertNumbers helpers are static so DiffAnalyzeServiceTest
 * can reuse them.
 */
package kd.epm.eb.olap.impl.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.dataSource.KDOlapRequest;
import kd.epm.eb.olap.impl.metadata.DataRow;
import kd.epm.eb.olap.impl.metadata.DrillQuery;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.metadata.OlapQuery;
import standin.Seed;

public class DrillUtilsTest {

    /**
     * These ids are used both to save the cells in setUp and to build every request, so each drill
     * reads what setUp wrote.
     */
    static final Long MODEL = 1L, BUS_MODEL = 31L, DATASET = 21L;
    OlapServiceCaller caller = new OlapServiceCaller();

    @BeforeEach
    void setUp() {
        Seed.load("seed.json");
        List<IKDCell> cells = new ArrayList<>();
        cells.add(cell("E0101", "FY2024.M01", "100"));
        cells.add(cell("E0101", "FY2024.M02", "80"));
        cells.add(cell("E0102", "FY2024.M01", "50"));
        cells.add(cell("E0102", "FY2024.M02", "40"));
        // FY2024.M03 lies after the drilled period, so its 1000 shows whether accumulation stops
        // at the row's period. The FY2023 cells give year-on-year its base of 64 and add to the
        // root-period total of 1744.
        cells.add(cell("E0101", "FY2024.M03", "1000"));
        cells.add(cell("E0101", "FY2023.M01", "500"));
        cells.add(cell("E0101", "FY2023.M02", "64"));
        caller.save(KDOlapRequestUtils.of(MODEL, BUS_MODEL, DATASET, cells));
    }

    public static IKDCell cell(String entity, String period, String value) {
        // Members follow the same order as DIMS in OlapCommServiceTest, which
        // cellConversionsKeepTheDimensionOrder checks against the dataset; only entity and period
        // vary here.
        return KDCell.of(new String[]{entity, "A001", period, "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod", "Money"},
                new BigDecimal(value));
    }

    /** A request dimension as the program makes one: from the model cache's dimension, with the given members. */
    public static Dimension dim(String number, String... members) {
        Dimension dim = Dimension.loadFormCache(ModelCacheContext.getOrCreate(MODEL).getDimension(number));
        for (String m : members) {
            dim.add(new Member(null, m, m));
        }
        return dim;
    }

    public static IDataRow row(String index, DataRowEnum type, String period, String lead, String expression) {
        DataRow row = new DataRow();
        row.setIndex(index);
        row.setDataRowType(type);
        // A null period leaves metas unset, so the row takes its period from the common or column
        // dimension, shifted by its lead.
        if (period != null) {
            row.setMetas(Collections.singletonMap("BudgetPeriod", period));
        }
        row.setLead(lead);
        row.setExpression(expression);
        // Every custom row is given reference row A, so the tests need not set it themselves.
        if (type == DataRowEnum.CUSTOM) {
            row.setRefIndex("A");
        }
        return row;
    }

    Map<MembersKey, Object[]> drill(IDataRow... rows) {
        return caller.drill(request(rows));
    }

    IKDOlapRequest request(IDataRow... rows) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(MODEL);
        String[] dims = cache.getDimensionNums(DATASET);
        DrillQuery drill = new DrillQuery();
        drill.setModelCacheHelper(cache);
        drill.setBusModelId(BUS_MODEL);
        drill.setDatasetId(DATASET);
        drill.setUseDimension(dims);
        drill.setDimensionMap(cache.getDimensionMap(DATASET));
        drill.setRowDims(Collections.singletonList(dim("Entity", "E0101", "E0102")));
        drill.setColDims(new ArrayList<>());
        drill.setCommDims(Arrays.asList(dim("Account", "A001"), dim("BudgetPeriod", "FY2024.M02"), dim("Version", "V1"),
                dim("DataType", "Budget"), dim("AuditTrail", "EntityInput"), dim("Currency", "CNY"),
                dim("ChangeType", "CurrentPeriod"), dim("Metric", "Money")));
        // Passing no rows leaves dataRows null rather than an empty list; checkMessages relies on
        // drill() refusing such a request.
        drill.setDataRows(rows.length == 0 ? null : new ArrayList<>(Arrays.asList(rows)));
        IKDOlapRequest request = new KDOlapRequest();
        request.setCubeId(MODEL);
        request.setOlapQuery(new OlapQuery(BUS_MODEL, DATASET, dims, cache.getDimensionMap(DATASET)));
        request.setDrillQuery(drill);
        return request;
    }

    static Object[] values(Map<MembersKey, Object[]> result, String entity) {
        // Drill results are keyed by a MembersKey whose first slot is null and whose second is the
        // entity. A missing key fails and reports the keys that did come back.
        Object[] values = result.get(new MembersKey(new Object[]{null, entity}));
        assertNotNull(values, entity + " in " + result.keySet());
        return values;
    }

    public static void assertNumbers(Object[] actual, String... expected) {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            // compareTo ignores scale, so "-0.2" matches -0.20. A null actual value becomes the
            // string "null" and fails to parse, which is why a test expecting no value checks that
            // slot apart.
            assertEquals(0, new BigDecimal(expected[i]).compareTo(new BigDecimal(String.valueOf(actual[i]))), "value " + i + ": " + actual[i]);
        }
    }

    @Test
    void drillComputesDiffAndRatioRows() {
        Map<MembersKey, Object[]> result = drill(row("A", DataRowEnum.DATA, "FY2024.M02", null, null),
                row("B", DataRowEnum.DATA, "FY2024.M01", null, null),
                row("C", DataRowEnum.DIFF, null, null, null), row("D", DataRowEnum.RATIO, null, null, null),
                row("E", DataRowEnum.CUSTOM, null, null, "=(A+B)*2"));
        // For E0101, A is M02 = 80 and B is M01 = 100. C = A - B = -20, D = -20 / 100 = -0.2, and
        // E = (80 + 100) * 2 = 360. E0102 gives 40, 50, -10, -0.2 and 180 the same way.
        assertNumbers(values(result, "E0101"), "80", "100", "-20", "-0.2", "360");
        assertNumbers(values(result, "E0102"), "40", "50", "-10", "-0.2", "180");
    }

    /** Rows indexed by numbers: the default formulas "=1-2", "=(1-2)/2" read the rows; row 2 reads the previous period. */
    @Test
    void numberedRowsWithPeriodLead() {
        // Row 1 has no period, so it reads the common FY2024.M02 (80); row 2's lead of -1 moves it
        // to FY2024.M01 (100).
        Map<MembersKey, Object[]> result = drill(row("1", DataRowEnum.DATA, null, null, null),
                row("2", DataRowEnum.DATA, null, "-1", null),
                row("3", DataRowEnum.DIFF, null, null, null), row("4", DataRowEnum.RATIO, null, null, null));
        assertNumbers(values(result, "E0101"), "80", "100", "-20", "-0.2");
    }

    /** A copied request drills as the original: row 2 still reads the previous period. */
    @Test
    void copiedRequestKeepsTheRowsLead() {
        // copy() is taken after the rows are set, so row 2 gives 100 rather than 80 only if the
        // lead survives the copy.
        Object[] values = values(caller.drill(request(row("1", DataRowEnum.DATA, null, null, null),
                row("2", DataRowEnum.DATA, null, "-1", null)).copy()), "E0101");
        assertNumbers(values, "80", "100");
    }

    Object[] analyse(String expression) {
        // Row A reads FY2024.M02 and row B applies the expression to it; the array holds A, then
        // B, for E0101.
        return values(drill(row("A", DataRowEnum.DATA, "FY2024.M02", null, null),
                row("B", DataRowEnum.CUSTOM, null, null, expression)), "E0101");
    }

    @Test
    void accumulatedSumsThePeriodsOfTheYearUpToTheRow() {
        // 80 + 100 for M01 and M02 = 180; M03's 1000 lies after the row's period and is left out.
        assertNumbers(analyse("accumulated(A)"), "80", "180");
    }

    @Test
    void yearAccumulatedSumsTheYearFromItsFirstPeriod() {
        // This gives the same 180 as accumulated, because FY2024.M01 is both the first period of
        // the year and the only one before M02.
        assertNumbers(analyse("yearAccumulated(A)"), "80", "180");
    }

    @Test
    void monthOnMonthComparesWithThePreviousPeriod() {
        // (80 - 100) / 100 = -0.2, with M01 as the period before M02.
        assertNumbers(analyse("monthOnMonth(A)"), "80", "-0.2");
    }

    @Test
    void yearOnYearComparesWithThePeriodOfTheYearBefore() {
        // (80 - 64) / 64 = 0.25, with FY2023.M02 as the same period one year earlier.
        assertNumbers(analyse("yearOnYear(A)"), "80", "0.25");
    }

    /** Row A on the period dimension's root, which is no period of a year: A sums all periods, B has no value. */
    @Test
    void yearOnYearOfANonPeriodMemberGivesNoValue() {
        Object[] values = values(drill(row("A", DataRowEnum.DATA, "BudgetPeriod", null, null),
                row("B", DataRowEnum.CUSTOM, null, null, "yearOnYear(A)")), "E0101");
        // 100 + 80 + 1000 + 500 + 64 = 1744, which is every E0101 cell. Only the first value goes
        // to assertNumbers, because B is null.
        assertNumbers(new Object[]{values[0]}, "1744");
        assertNull(values[1]);
    }

    @Test
    void checkMessages() {
        // Three refusals, each checked by its exact message: no data rows at all, a custom row
        // whose expression is null, and a lead that is not a number.
        Exception e = assertThrows(KDBizException.class, () -> drill());
        assertEquals("数据查询错误，数据钻取列维度或者成员为空", e.getMessage());
        e = assertThrows(KDBizException.class, () -> drill(row("A", DataRowEnum.DATA, null, null, null),
                row("B", DataRowEnum.CUSTOM, null, null, null)));
        assertEquals("数据查询错误，数据分析列B的计算表达式为空", e.getMessage());
        e = assertThrows(KDBizException.class, () -> drill(row("A", DataRowEnum.DATA, null, "x", null)));
        assertEquals("错误的期间偏移表达式", e.getMessage());
    }
}
