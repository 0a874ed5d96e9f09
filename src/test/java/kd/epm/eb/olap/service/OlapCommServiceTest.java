/*
 * Exercises OlapCommService reads and writes, OlapManager's streaming reader and writer, and the
 * AlgoCalcUtils cell conversions against model 1, dataset 21. Cells are built as BGCell member
 * maps over DIMS, and requests as QueryRequest member sets or SaveRequest cell lists. values()
 * flattens results into an "entity/period" map for comparison. Each test loads the seed and saves
 * its own cells, and may tighten permissions and locks with restrict() before the call under test;
 * stored() then reads the leaf cells back to show what was written.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import standin.Seed;

/** The cell jobs of OlapCommService and OlapManager on the test seed, down to the Shrek replacement. */
class OlapCommServiceTest {

    static final Long MODEL = 1L, DS = 21L;
    /**
     * This is the dimension order used to key cells and requests;
     * cellConversionsKeepTheDimensionOrder relies on it matching the dataset's own order.
     */
    static final String[] DIMS = {"Entity", "Account", "BudgetPeriod", "Version", "DataType", "AuditTrail", "Currency", "ChangeType", "Metric"};
    final OlapCommService service = OlapCommService.getInstance();

    @BeforeEach
    void load() {
        Seed.load("seed.json");
    }

    /** Write permission on E0101 only; E0101 FY2024.M02 locked. */
    static void restrict() {
        // putAll replaces any earlier "permissions" and "dataLocks" settings; the lock covers only
        // version V1 of E0101 in FY2024.M02.
        Seed.settings().putAll(JSON.parseObject("{'permissions':{'Entity':{'write':['E0101']}},"
                + "'dataLocks':[{'BudgetPeriod':'FY2024.M02','Version':'V1','Entity':'E0101'}]}"));
    }

    static BGCell cell(String entity, String period, String value) {
        // The period argument is a month suffix such as "M01", which gets the prefix "FY2024.".
        String[] members = {entity, "A001", "FY2024." + period, "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod", "Money"};
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < DIMS.length; i++) map.put(DIMS[i], members[i]);
        return new BGCell(map, new BigDecimal(value));
    }

    /** E0101 M01 = 100, E0102 M01 = 50, E0101 M02 = 7 */
    static SaveRequest three() {
        return save(cell("E0101", "M01", "100"), cell("E0102", "M01", "50"), cell("E0101", "M02", "7"));
    }

    static SaveRequest ones() {
        return save(cell("E0101", "M01", "1"), cell("E0102", "M01", "1"), cell("E0101", "M02", "1"));
    }

    static SaveRequest save(BGCell... cells) {
        return new SaveRequest(MODEL, DS, new ArrayList<>(Arrays.asList(cells)));
    }

    static QueryRequest query(String entities, String periods) {
        String[] members = {entities, "A001", periods, "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod", "Money"};
        Map<String, Set<String>> map = new HashMap<>();
        // Each dimension takes a comma-separated list; LinkedHashSet keeps the given order and
        // drops repeats.
        for (int i = 0; i < DIMS.length; i++) map.put(DIMS[i], new LinkedHashSet<>(Arrays.asList(members[i].split(","))));
        return new QueryRequest(MODEL, DS, map);
    }

    /** "entity/period" -> value */
    static Map<String, Object> values(List<BGCell> cells) {
        // Sorted keys keep failure messages stable; two cells with the same entity and month would
        // overwrite each other.
        Map<String, Object> map = new TreeMap<>();
        for (BGCell c : cells) {
            Object v = c.getValue();
            // substring(7) strips "FY2024.", so only month members fit, and a cell on FY2024
            // itself would throw. Numbers lose trailing zeros so they compare as plain strings,
            // and null values stay null.
            map.put(c.getMemberMap().get("Entity") + "/" + c.getMemberMap().get("BudgetPeriod").substring(7),
                    v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
        }
        return map;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new TreeMap<>();
        // Arguments alternate key and value; an odd count fails on the missing last value.
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    Map<String, Object> stored() {
        return values(service.queryLeafList(query("E0101,E0102", "FY2024.M01,FY2024.M02")));
    }

    @Test
    void queryListRollsUpNonLeafMembers() {
        service.saveUnCheck(three());
        // E01 rolls up its children: 100 + 50 = 150 for FY2024.M01.
        assertEquals(map("E01/M01", "150", "E0101/M01", "100"), values(service.queryList(query("E01,E0101", "FY2024.M01"))));
    }

    @Test
    void queryLeafListReadsStoredCellsOnly() {
        service.saveUnCheck(three());
        // E01 has no stored cell of its own, so only E0101 comes back.
        assertEquals(map("E0101/M01", "100"), values(service.queryLeafList(query("E01,E0101", "FY2024.M01"))));
    }

    @Test
    void queryDistinctListGivesTheStoredMemberCombinations() {
        service.saveUnCheck(three());
        List<BGCell> cells = service.queryDistinctList(query("E01", "FY2024"));
        // Querying E01 and FY2024 yields the three saved leaf combinations, each with a null
        // value.
        assertEquals(map("E0101/M01", null, "E0101/M02", null, "E0102/M01", null), values(cells));
    }

    @Test
    void queryListAuthQueriesThroughTheQueryTemplate() {
        service.saveUnCheck(three());
        // This is the same roll-up as queryList: E01 = 150, and E0102 keeps its own 50.
        assertEquals(map("E01/M01", "150", "E0102/M01", "50"), values(service.queryListAuth(query("E01,E0102", "FY2024.M01"))));
    }

    @Test
    void queryListAuthLeavesOutCellsWithoutReadPermission() {
        service.saveUnCheck(three());
        Seed.settings().put("permissions", JSON.parseObject("{'Entity':{'read':['E0102']}}"));
        // With read permission on E0102 alone, E0101 is dropped even though the query names it.
        assertEquals(map("E0102/M01", "50"), values(service.queryListAuth(query("E0101,E0102", "FY2024.M01"))));
    }

    /** toKDCell(toBGCell(cell)) keeps the cell's members in the dataset's dimension order. */
    @Test
    void cellConversionsKeepTheDimensionOrder() {
        String[] members = {"E0101", "A001", "FY2024.M01", "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod", "Money"};
        List<IKDCell> cells = Collections.singletonList(KDCell.of(members, new BigDecimal("5")));
        List<BGCell> bgCells = AlgoCalcUtils.toBGCell(cells, ModelCacheContext.getOrCreate(MODEL), DS);
        assertArrayEquals(members, AlgoCalcUtils.toKDCell(bgCells).get(0).getMeta().getNumber());
    }

    /** A computed cell without value counts as zero against its base cell. */
    @Test
    void compareCellOfANullNewValue() {
        List<Dimension> dims = ModelCacheContext.getOrCreate(MODEL).getDimensionList(DS);
        List<BGCell> compare = AlgoCalcUtils.getCompareCell(Collections.singletonList(cell("E0101", "M01", "100")),
                Collections.singletonList(new BGCell(cell("E0101", "M01", "0").getMemberMap())), dims);
        assertEquals(map("E0101/M01", "-100"), values(compare));
    }

    @Test
    void queryReaderGivesValueThenMembersRows() {
        service.saveUnCheck(three());
        List<String> rows = new ArrayList<>();
        try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(query("E01", "FY2024"))) {
            reader.forEachRemaining(row -> rows.add(Arrays.toString(row)));
        }
        // There is one row: the total 100 + 50 + 7 = 157 over E01 and FY2024, followed by the
        // members in DIMS order.
        assertEquals(Collections.singletonList("[157, E01, A001, FY2024, V1, Budget, EntityInput, CNY, CurrentPeriod, Money]"), rows);
    }

    @Test
    void aDatasetDimensionWithoutMembersIsRefused() {
        QueryRequest request = query("E01", "FY2024");
        // An empty member set and a missing dimension are refused with different messages;
        // queryList and queryLeafList both check for them.
        request.getMemberInfo().put("Version", new HashSet<>());
        assertEquals("数据查询错误，查询请求中维度(Version)缺少成员",
                assertThrows(KDBizException.class, () -> service.queryList(request)).getMessage());
        request.getMemberInfo().remove("Version");
        assertEquals("数据查询错误，查询请求中缺少维度(Version)",
                assertThrows(KDBizException.class, () -> service.queryLeafList(request)).getMessage());
    }

    @Test
    void saveSkipsCellsWithoutWritePermissionAndLockedCells() {
        restrict();
        // Under restrict only E0101/M01 is written: E0102 lacks write permission and E0101/M02 is
        // locked.
        assertEquals(map("E0101/M01", "100"), values(service.save(three())));
        assertEquals(map("E0101/M01", "100"), stored());
    }

    @Test
    void saveUnCheckSavesThemAll() {
        restrict();
        // saveUnCheck writes all three cells despite both restrictions.
        assertEquals(map("E0101/M01", "100", "E0101/M02", "7", "E0102/M01", "50"), values(service.saveUnCheck(three())));
        assertEquals(map("E0101/M01", "100", "E0101/M02", "7", "E0102/M01", "50"), stored());
    }

    @Test
    void aReplacingSaveWritesOnlyChangedCells() {
        service.saveUnCheck(three());
        List<BGCell> saved = service.saveUnCheck(save(cell("E0101", "M01", "100"), cell("E0102", "M01", "60")));
        // E0101/M01 is resaved with its stored 100 and is left out of the result; only the changed
        // E0102 cell comes back, now 60.
        assertEquals(map("E0102/M01", "60"), values(saved));
        assertEquals(map("E0101/M01", "100", "E0101/M02", "7", "E0102/M01", "60"), stored());
    }

    @Test
    void saveIncrAddsToStoredValuesWithChecks() {
        service.saveUnCheck(three());
        restrict();
        // Only E0101/M01 passes the checks; the result holds the increment of 1, while the store
        // holds 100 + 1 = 101.
        assertEquals(map("E0101/M01", "1"), values(service.saveIncr(ones())));
        assertEquals(map("E0101/M01", "101", "E0101/M02", "7", "E0102/M01", "50"), stored());
    }

    @Test
    void saveIncrUnCheckAddsToAllLeafCells() {
        service.saveUnCheck(three());
        restrict();
        SaveRequest request = ones();
        // E01 is not a leaf; its cell neither appears in the result nor adds to any stored value.
        request.getDatas().add(cell("E01", "M01", "1"));
        List<BGCell> saved = service.saveIncrUnCheck(request);
        assertEquals(map("E0101/M01", "1", "E0101/M02", "1", "E0102/M01", "1"), values(saved));
        // Every leaf cell gets +1 despite restrict, giving 101, 8 and 51, and the result holds the
        // increments, not the totals.
        assertEquals(map("E0101/M01", "101", "E0101/M02", "8", "E0102/M01", "51"), stored());
    }

    @Test
    void saveWriterWritesUnlockedCells() {
        restrict();
        try (BgmdOlapWriter writer = OlapManager.getInstance().saveWriter(save())) {
            // addValue accepts E0102 although restrict grants write permission only on E0101, and
            // refuses the locked E0101/M02.
            assertTrue(writer.addValue(cell("E0102", "M02", "9")));
            assertFalse(writer.addValue(cell("E0101", "M02", "9")));
        }
        // This is read after the try block has closed the writer; only the accepted cell is
        // stored.
        assertEquals(map("E0102/M02", "9"), stored());
    }
}
