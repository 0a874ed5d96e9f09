/*
 * Tests saving and reading budget cells through OlapServiceCaller and KDOlapServiceImpl against
 * data loaded from seed.json before each test. Static helpers build cells with nine members
 * (Entity, Account, period, then the remaining fixed dimensions), select commands and requests,
 * and turn result cells into sorted strings for comparison. The tests cover plain, incremental and
 * execute saves, reads of stored leaves against sums over parents, user-defined dimensions,
 * relation schemes, float rows, existData, text cells kept in a SQL table while startShrek is off,
 * and the error messages each entry point gives for missing input.
 */
package kd.epm.eb.olap;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.KDOlapServiceImpl;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import standin.Seed;

class OlapServiceCallerTest {

    /**
     * Same order as positions 2 to 8 of the cell helper, so command() can pair each name with one
     * member by index.
     */
    static final String[] FIXED = {"BudgetPeriod", "Version", "DataType", "AuditTrail", "Currency", "ChangeType", "Metric"};

    final OlapServiceCaller caller = new OlapServiceCaller();

    @BeforeEach
    void load() {
        Seed.load("seed.json");
    }

    /**
     * Member order is Entity, Account, period, then the members of the FIXED dimensions from
     * Version on; the value string is parsed exactly as a BigDecimal.
     */
    static IKDCell cell(String entity, String account, String period, String value) {
        return KDCell.of(new String[]{entity, account, period, "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod", "Money"},
                new BigDecimal(value));
    }

    /**
     * Wraps the cells in a mutable list under ids 1, 31 and 21, which the command form of query
     * takes as cube, business model and dataset.
     */
    static IKDOlapRequest cells(IKDCell... cells) {
        return KDOlapRequestUtils.of(1L, 31L, 21L, new ArrayList<>(Arrays.asList(cells)));
    }

    /** The fixed dimensions (period as given, Money), then filters as dimension, "m1,m2" pairs. */
    static SelectCommandInfo command(String period, String... filters) {
        SelectCommandInfo command = new SelectCommandInfo();
        command.addMeasures("FMONEY");
        String[] members = {period, "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod", "Money"};
        for (int i = 0; i < FIXED.length; i++) {
            command.addFilter(FIXED[i], new String[]{members[i]});
        }
        for (int i = 0; i < filters.length; i += 2) {
            command.addFilter(filters[i], filters[i + 1].split(","));
        }
        return command;
    }

    static IKDOlapRequest query(String entities, String accounts) {
        return KDOlapRequestUtils.of(1L, 21L, command("FY2024.M01", "Entity", entities, "Account", accounts));
    }

    /** "{entity/account=value, ...}" sorted */
    static String values(List<IKDCell> cells) {
        return cells.stream().collect(Collectors.toMap(c -> c.getMeta().getNumber()[0] + "/" + c.getMeta().getNumber()[1],
                c -> c.getValue().getDecimal(), (a, b) -> a, TreeMap::new)).toString();
    }

    /**
     * Fails the test when no KDBizException is thrown, otherwise returns its message for
     * comparison.
     */
    static String message(Executable executable) {
        return assertThrows(KDBizException.class, executable).getMessage();
    }

    @Test
    void saveWritesLeafCellsOnly_andGetReadsThem() {
        // E01 and A00 are parents, so their values 7 and 9 are not stored; get then returns only
        // the two leaf cells, with no sums for E01 or A00.
        caller.save(cells(cell("E0101", "A001", "FY2024.M01", "100"), cell("E0102", "A001", "FY2024.M01", "50"),
                cell("E01", "A001", "FY2024.M01", "7"), cell("E0101", "A00", "FY2024.M01", "9")));
        assertEquals("{E0101/A001=100, E0102/A001=50}", values(caller.get(query("E01,E0101,E0102", "A00,A001"))));
    }

    @Test
    void saveByAddAddsToStoredValue() {
        caller.save(cells(cell("E0101", "A001", "FY2024.M01", "100")));
        // 100 stored plus 5 added gives 105; E0102 had no stored value, so its 3 stands alone.
        caller.saveByAdd(cells(cell("E0101", "A001", "FY2024.M01", "5"), cell("E0102", "A001", "FY2024.M01", "3")));
        assertEquals("{E0101/A001=105, E0102/A001=3}", values(caller.get(query("E0101,E0102", "A001"))));
    }

    @Test
    void executeSavesCells() {
        caller.execute(cells(cell("E0102", "A002", "FY2024.M01", "30")));
        // Saves through the implementation directly as well as through the caller; the parent cell
        // E01 with 9 is again not stored.
        new KDOlapServiceImpl().execute(cells(cell("E0101", "A002", "FY2024.M01", "4"), cell("E01", "A002", "FY2024.M01", "9")));
        assertEquals("{E0101/A002=4, E0102/A002=30}", values(caller.get(query("E01,E0101,E0102", "A002"))));
    }

    @Test
    void saveFromCommandWritesLeafCells_andQueryByCommandReadsSums() {
        SaveCommandInfo info = new SaveCommandInfo();
        info.getDimensions().addAll(Arrays.asList("Entity", "Account"));
        info.getMeasures().add("FMONEY");
        String[] members = {"FY2024.M02", "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod", "Money"};
        for (int i = 0; i < FIXED.length; i++) {
            info.getFixedDimensions().add(new FixedDimension(FIXED[i], members[i]));
        }
        Map<MembersKey, Object> values = new LinkedHashMap<>();
        values.put(new MembersKey("E0101", "A001"), new BigDecimal("11"));
        values.put(new MembersKey("E0102", "A001"), new BigDecimal("4"));
        // The parent value 99 is dropped: E01 then reads as the sum of its leaves, 11 plus 4
        // equals 15.
        values.put(new MembersKey("E01", "A001"), new BigDecimal("99"));
        caller.save(1L, info, new CellSet(Collections.singletonMap("FMONEY", values)), 1L, 31L, 21L);

        SelectCommandInfo select = command("FY2024.M02", "Entity", "E01,E0101", "Account", "A001");
        select.addDims("Entity", "Account");
        // Keys here are the members joined without a separator, in the order of the added
        // dimensions.
        assertEquals("{E0101A001=11, E01A001=15}", new TreeMap<>(caller.query(1L, 31L, 21L, select)).toString());
    }

    /** Non-leaf Entity, Account and Period members read as the sums of their leaves; nothing unasked is answered. */
    @Test
    void queryReadsNonLeafAsSumOfLeaves() {
        caller.save(cells(cell("E0101", "A001", "FY2024.M01", "100"), cell("E0102", "A001", "FY2024.M01", "50"),
                cell("E0101", "A002", "FY2024.M01", "30"), cell("E0101", "A001", "FY2024.M02", "7")));
        // E01/A001 is 100 plus 50, E01/A002 is 30 from E0101 only, and the M02 value 7 lies
        // outside period M01.
        assertEquals("{E01/A001=150, E01/A002=30, E0102/A001=50}", values(caller.query(query("E01,E0102", "A001,A002"))));
        // A00 adds A001 and A002: E01 gives 100 plus 50 plus 30 equals 180, E0101 gives 100 plus
        // 30 equals 130.
        assertEquals("{E01/A00=180, E0101/A00=130}", values(caller.query(query("E01,E0101", "A00"))));
        assertEquals("{E01/A00=180}", values(caller.queryByRead(query("E01", "A00"))));
        SelectCommandInfo select = command("FY2024.M01", "Entity", "E0102", "Account", "A00,A001");
        select.addDims("Entity", "Account");
        // E0102 only holds A001, so parent A00 equals its single leaf value 50.
        assertEquals("{E0102A00=50, E0102A001=50}", new TreeMap<>(caller.query(1L, 31L, 21L, select)).toString());
        SelectCommandInfo periods = command("FY2024", "Entity", "E0101", "Account", "A001", "BudgetPeriod", "FY2024,FY2024.M03");
        // Position 2 is the period; FY2024 adds M01's 100 and M02's 7 to give 107, and FY2024.M03
        // holds nothing, so it is absent.
        assertEquals("{FY2024=107}", new KDOlapServiceImpl().query(KDOlapRequestUtils.of(1L, 21L, periods)).getCells().stream()
                .collect(Collectors.toMap(c -> c.getMeta().getNumber()[2], c -> c.getValue().getDecimal(), (a, b) -> a, TreeMap::new)).toString());
    }

    /** Dataset 22 has the user-defined dimension Project: a query that leaves it out reads its none member PJ_NONE. */
    @Test
    void queryWithoutUserDefinedDimensionReadsItsNoneMember() {
        // Ten members, with PJ_NONE at position 7 between CNY and CurrentPeriod; the save uses
        // business model 32 and dataset 22.
        String[] meta = {"E0101", "A101", "FY2024.M01", "V1", "Budget", "EntityInput", "CNY", "PJ_NONE", "CurrentPeriod", "Money"};
        String[] meta2 = meta.clone();
        meta2[1] = "A102";
        caller.save(KDOlapRequestUtils.of(1L, 32L, 22L, new ArrayList<>(Arrays.asList(KDCell.of(meta, new BigDecimal("10")),
                KDCell.of(meta2, new BigDecimal("5"))))));
        SelectCommandInfo select = command("FY2024.M01", "Entity", "E0101", "Account", "A101,A102");
        String stored = "{E0101/A101=10, E0101/A102=5}";
        // The select has no Project filter, yet both read paths answer with the stored cells.
        assertEquals(stored, values(caller.queryByRead(KDOlapRequestUtils.of(1L, 22L, select))));
        assertEquals(stored, values(caller.query(KDOlapRequestUtils.of(1L, 22L, select))));
        // query writes back what it read: the stored cells stay
        assertEquals(stored, values(caller.get(KDOlapRequestUtils.of(1L, 22L, command("FY2024.M01", "Entity", "E0101",
                "Account", "A101,A102", "Project", "PJ_NONE")))));
    }

    /** Dataset 21 lacks the model's Project dimension (before ChangeType): the keys follow the dataset's dimension order. */
    @Test
    void queryByCommandKeysCellsInDatasetOrder() {
        caller.save(cells(cell("E0101", "A001", "FY2024.M01", "7")));
        SelectCommandInfo select = command("FY2024.M01", "Entity", "E0101", "Account", "A001");
        // Account is asked before ChangeType, and the key follows that same order.
        select.addDims("Account", "ChangeType");
        assertEquals("{A001CurrentPeriod=7}", caller.query(1L, 31L, 21L, select).toString());
    }

    /** Relation 961 (Entity x Account) allows E0101-A001, E0102-A001 and E0102-A002; E0101-A002 is switched off. */
    @Test
    void queryWithRelationAnswersAllowedCombinationsOnly() {
        caller.save(cells(cell("E0101", "A001", "FY2024.M01", "10"), cell("E0101", "A002", "FY2024.M01", "5"),
                cell("E0102", "A001", "FY2024.M01", "4"), cell("E0102", "A002", "FY2024.M01", "3")));
        // The table is created when absent and emptied before inserting, so the four rows are the
        // only ones the relation sees.
        DB.execute(BgBaseConstant.epm, "create table if not exists t_eb_dimmemberrelation (frelationid bigint, fentity bigint,"
                + " faccount bigint, fstatus char(1))");
        DB.execute(BgBaseConstant.epm, "delete from t_eb_dimmemberrelation");
        DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_dimmemberrelation values (961, ?, ?, ?)", Arrays.asList(
                new Object[]{1000L, 1004L, "1"}, new Object[]{1001L, 1004L, "1"}, new Object[]{1001L, 1005L, "1"},
                new Object[]{1000L, 1005L, "0"}));
        // Without a relation property all four stored cells come back.
        assertEquals("{E0101/A001=10, E0101/A002=5, E0102/A001=4, E0102/A002=3}",
                values(caller.query(query("E0101,E0102", "A001,A002"))));
        IKDOlapRequest request = query("E0101,E0102", "A001,A002");
        request.getProperties().setPropertyValue("RELATION_SCHEMA_ID", KDValue.valueOf("961"));
        List<IKDCell> answer = caller.query(request);
        // query writes back what it read: the stored cell that the relation leaves out comes back emptied, and is deleted
        String allowed = "{E0101/A001=10, E0102/A001=4, E0102/A002=3}";
        // Empty cells are filtered out first, since the answer carries the emptied E0101/A002
        // cell.
        assertEquals(allowed, values(answer.stream().filter(c -> !c.getValue().isEmpty()).collect(Collectors.toList())));
        assertEquals(allowed, values(caller.get(query("E0101,E0102", "A001,A002"))));
    }

    /** Float rows on Entity (E01 and its leaves), float column Account A001, the rest fixed at M01. */
    @Test
    void floatDataGivesRowsWithData_andTheirParents() {
        // At A001 and M01 only E0101 holds a value; E0102's data is at A002 or at M02.
        caller.save(cells(cell("E0101", "A001", "FY2024.M01", "100"), cell("E0102", "A002", "FY2024.M01", "50"),
                cell("E0102", "A001", "FY2024.M02", "20")));
        IKDOlapRequest request = KDOlapRequestUtils.of(1L, 21L, command("FY2024.M01"));
        // The first query's dimensions hold the M01 filters and are reused as the fixed part of
        // the float query.
        IKDQuery fixed = request.getOlapQuery().getQueries().get(0);
        IKDQuery floatQuery = KDOlapRequestUtils.of("F1",
                Collections.singletonList(new Dimension[]{dimension("Entity", "E01", "E0101", "E0102")}),
                Collections.singletonList(dimension("Account", "A001")));
        floatQuery.addDimension(fixed.getDimension());
        // Leaves the float query as the only query in the request.
        request.getOlapQuery().clearQuery();
        request.getOlapQuery().addQuery(floatQuery);

        Map<String, List<List<FloatValue>>> result = caller.floatData(request);
        assertEquals(Collections.singleton("F1"), result.keySet());
        // Results are grouped by query id, then by float area; E0102 is missing because its data
        // falls outside A001 and M01, while E01 appears with E0101.
        assertEquals("[E01, E0101]", result.get("F1").get(0).stream().map(value -> value.getFloatValue()[0]).sorted()
                .collect(Collectors.toList()).toString());
    }

    static Dimension dimension(String number, String... members) {
        // Builds the dimension with a null id and uses each number as its member's name, linking
        // every member back to the dimension.
        Dimension dimension = new Dimension(null, number, number);
        for (String memberNumber : members) {
            Member member = new Member(null, memberNumber, memberNumber);
            member.setDimension(dimension);
            dimension.add(member);
        }
        return dimension;
    }

    @Test
    void existDataOnlyForMembersWithStoredData() {
        caller.save(cells(cell("E0101", "A001", "FY2024.M01", "100")));
        // The ids line up with the relation test: 1000 is E0101 and 1001 is E0102, 1004 is A001;
        // 1006 has no stored data, and an empty id set is rejected.
        assertTrue(caller.existData(1L, "Entity", Collections.singleton(1000L)));
        assertFalse(caller.existData(1L, "Entity", Collections.singleton(1001L)));
        assertTrue(caller.existData(1L, "Account", Collections.singleton(1004L)));
        assertFalse(caller.existData(1L, "Account", Collections.singleton(1006L)));
        assertEquals("参数不能为空", message(() -> caller.existData(1L, "Entity", Collections.emptySet())));
    }

    /** Shrek off: text cells go to the H2 table t_eb_od21 through CubeOtherDataFacade; a second save updates. */
    @Test
    void withoutShrekTextCellsAreSavedInSqlTable() {
        // Turns off the startShrek setting for this test only, sending text cells to the SQL
        // table.
        Seed.settings().put("startShrek", false);
        String[] meta = {"E0101", "A001", "FY2024.M03", "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod", "Remark"};
        caller.save(cells(KDCell.of(meta, "first")));
        String[] parent = meta.clone();
        parent[0] = "E01";
        // The second save replaces "first" with "second", and the parent E01 text is not stored,
        // so the read over organisation ids 1000 and 1002 finds one row.
        caller.save(cells(KDCell.of(meta, "second"), KDCell.of(parent, "not saved")));

        List<String> texts = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("test", BgBaseConstant.epm, "select fdata from t_eb_od21 where faccountid = 1004"
                + " and fbgperiodid = 1011 and fmetricid = 1025 and forgunitid in (1000, 1002)", null)) {
            rows.forEach(row -> texts.add(row.getString("fdata")));
        }
        assertEquals("[second]", texts.toString());
        // The stored text row does not make existData report data for E0101.
        assertFalse(caller.existData(1L, "Entity", Collections.singleton(1000L)));
        // numeric cells need a fact table: OlapTableUtils.queryFactTableKey finds none (its body returns an empty map)
        assertEquals("科目(A001)和版本(V1)对应的数据事实表不存在。",
                message(() -> caller.save(cells(cell("E0101", "A001", "FY2024.M01", "1")))));
    }

    /** Shrek off: clearing the text of a cell (blank or full-width spaces) deletes its stored row. */
    @Test
    void withoutShrekClearedTextDeletesStoredRow() {
        Seed.settings().put("startShrek", false);
        String[] meta = {"E0101", "A001", "FY2024.M03", "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod", "Remark"};
        caller.save(cells(KDCell.of(meta, "first")));
        // A blank and a full-width space count as cleared text.
        caller.save(cells(KDCell.of(meta, " \u3000")));
        try (DataSet rows = DB.queryDataSet("test", BgBaseConstant.epm, "select fdata from t_eb_od21 where faccountid = 1004"
                + " and fbgperiodid = 1011 and fmetricid = 1025 and forgunitid = 1000", null)) {
            assertFalse(rows.iterator().hasNext());
        }
    }

    /** get reads with the request's dataset; without one (IGNORE_DATASET) the read fails and says so. */
    @Test
    void getReportsFailedRead() {
        caller.save(cells(cell("E0101", "A001", "FY2024.M01", "100")));
        IKDOlapRequest request = query("E0101", "A001");
        request.getProperties().setPropertyValue("IGNORE_DATASET", KDValue.valueOf("true"));
        request.getOlapQuery().setDatasetId(null);
        assertThrows(KDBizException.class, () -> caller.get(request));
    }

    @Test
    void verifySaveAndExecuteMessages() {
        // The same missing field gives a different message from each entry point: save, saveByAdd,
        // the caller's execute and the implementation's execute.
        assertEquals("数据保存错误，请求不能为空", message(() -> caller.save((IKDOlapRequest) null)));
        IKDOlapRequest noCube = cells(cell("E0101", "A001", "FY2024.M01", "1"));
        noCube.setCubeId(0L);
        assertEquals("数据保存错误，体系id不能为空", message(() -> caller.saveByAdd(noCube)));
        assertEquals("数据保存错误，体系id不能为空或者0", message(() -> caller.execute(noCube)));
        assertEquals("error request parameter. cubeId is null or 0.", message(() -> new KDOlapServiceImpl().execute(noCube)));
        // the data check (business model, dimensions, cells) fails: the code's message speaks of the user
        IKDOlapRequest noBusModel = KDOlapRequestUtils.of(1L, null, 21L, new ArrayList<>(
                Collections.singletonList(cell("E0101", "A001", "FY2024.M01", "1"))));
        assertEquals("数据保存错误，用户不能为空或者0", message(() -> caller.save(noBusModel)));
        assertEquals("数据执行错误，用户id不能为空", message(() -> caller.execute(noBusModel)));
        assertEquals("数据执行错误，请求不能为空", message(() -> caller.execute(null)));
        assertEquals("error request parameter. request is null.", message(() -> new KDOlapServiceImpl().query(null)));
        // A cell with two members against a dataset with more dimensions.
        assertEquals("数据的维度数量与数据集的维度数量不匹配。",
                message(() -> caller.save(cells(KDCell.of(new String[]{"E0101", "A001"}, BigDecimal.ONE)))));
    }

    @Test
    void saveFromCommandMessages() {
        SaveCommandInfo info = new SaveCommandInfo();
        CellSet set = new CellSet(Collections.emptyMap());
        // The argument order is cube, command, cell set, user, business model, dataset, as the
        // four messages show one by one.
        assertEquals("数据保存错误，体系id不能为空", message(() -> caller.save(0L, info, set, 1L, 31L, 21L)));
        assertEquals("数据保存错误，业务模型id不能为空或者0", message(() -> caller.save(1L, info, set, 1L, null, 21L)));
        assertEquals("数据保存错误，请求不能为空", message(() -> caller.save(1L, null, set, 1L, 31L, 21L)));
        assertEquals("数据保存错误，用户不能为空或者0", message(() -> caller.save(1L, info, set, 0L, 31L, 21L)));
    }

    @Test
    void verifyQueryMessages() {
        assertEquals("数据查询错误，请求不能为空", message(() -> caller.query((IKDOlapRequest) null)));
        IKDOlapRequest noCube = query("E0101", "A001");
        noCube.setCubeId(null);
        assertEquals("数据查询错误，体系id不能为空", message(() -> caller.get(noCube)));
        assertEquals("数据查询错误，业务模型id不能为空或者0，请检查业务模型或是否设置控制维度",
                message(() -> caller.query(KDOlapRequestUtils.of(1L, null, command("FY2024.M01")))));
        assertEquals("数据查询错误，数据集id不能为空或者0", message(() -> caller.floatData(
                KDOlapRequestUtils.of(null, 1L, 31L, null, command("FY2024.M01"), null))));
        SelectCommandInfo select = command("FY2024.M01");
        assertEquals("数据查询错误，体系id不能为空", message(() -> caller.query(0L, 31L, 21L, select)));
        assertEquals("数据查询错误，业务模型id不能为空或者0", message(() -> caller.query(1L, 0L, 21L, select)));
        assertEquals("数据查询错误，数据集id不能为空或者0", message(() -> caller.query(1L, 31L, null, select)));
        assertEquals("数据查询错误，请求不能为空", message(() -> caller.query(1L, 31L, 21L, null)));
    }

    @Test
    void verifyDimensionMessages() {
        // A command with no dimensions or filters at all.
        assertEquals("数据查询错误，数据查询的维度数据不能为空",
                message(() -> caller.query(KDOlapRequestUtils.of(1L, 21L, new SelectCommandInfo()))));
        IKDOlapRequest noMember = query("E0101", "A001");
        // Removes every member of the request's first dimension.
        noMember.getOlapQuery().getQueries().get(0).getDimension().get(0).clearMember();
        assertEquals("数据查询错误，数据查询的维度成员数据不能为空", message(() -> caller.query(noMember)));
        assertEquals("数据查询错误，参数缺少 Entity 维度(Entity)",
                message(() -> caller.query(KDOlapRequestUtils.of(1L, 21L, command("FY2024.M01", "Account", "A001")))));
        // Thrown while the request is being built, before any caller method runs.
        assertEquals("指定编码（Entity-E09）的维度成员不存在，请检查", message(() -> query("E09", "A001")));
    }
}
