/*
 * Checks OlapReportService against the data that Seed.load puts in place before each test. Cells
 * are written with reportSave under template 701, and the tests then read them back through
 * export, reportQuery, getFloatMember and buildDagGraph. The helpers build one cell coordinate or
 * one query scope, with seven dimensions fixed and only Entity and Account varying. Results are
 * flattened into sorted maps or strings so that each test can compare a whole answer in one
 * assertion.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.graph.MutableGraph;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Seed;

/** Template 701 of the test seed has the leaf rules R01 (501) A003=A001+A002 and R02 (502) A002=A001*2, R02 before R01. */
class OlapReportServiceTest {
    /**
     * One instance from getInstance serves every test of the class.
     */
    private final OlapReportService service = OlapReportService.getInstance();

    @BeforeEach
    void load() {
        // Templates 701 and 703, and the rule range 31 that the tests rely on, come from this
        // file.
        Seed.load("seed.json");
    }

    /**
     * The returned map is mutable, so a test that needs another period or metric overwrites its
     * keys instead of building a new coordinate.
     */
    private static Map<String, String> members(String entity, String account) {
        Map<String, String> m = new HashMap<>();
        m.put("Entity", entity); m.put("Account", account); m.put("BudgetPeriod", "FY2024.M01"); m.put("Version", "V1");
        m.put("DataType", "Budget"); m.put("AuditTrail", "EntityInput"); m.put("Currency", "CNY");
        m.put("ChangeType", "CurrentPeriod"); m.put("Metric", "Money");
        return m;
    }

    /**
     * Each dimension gets the single member that members() fixes, except Entity, which is the
     * given set, and Account, which is A001, A002 and A003 in that order.
     */
    private static Map<String, Set<String>> info(Set<String> entities) {
        Map<String, Set<String>> info = new HashMap<>();
        // The Entity and Account values copied here are replaced at once by the next two puts;
        // only the seven fixed dimensions are kept from this call.
        members("E0101", "A001").forEach((k, v) -> info.put(k, new HashSet<>(Collections.singleton(v))));
        info.put("Entity", entities);
        info.put("Account", new LinkedHashSet<>(Arrays.asList("A001", "A002", "A003")));
        return info;
    }

    private static List<QueryRequest> query() {
        // The scope is E0101 with the three accounts on model 1 and dataset 21, in one request.
        return Collections.singletonList(new QueryRequest(1L, 21L, info(Collections.singleton("E0101"))));
    }

    /**
     * Goes through reportSave under template 701 and returns its result, which the first test
     * shows holds only the cells whose value changed.
     */
    private List<BGCell> save(String entity, String account, String value) {
        SaveRequest request = new SaveRequest(1L, 21L, new ArrayList<>(Collections.singletonList(
                new BGCell(members(entity, account), new BigDecimal(value)))));
        return service.reportSave(new RuleTemplateInfo(1L, 701L, 1000L, new HashMap<>()), request);
    }

    /** Account to value of the cells. */
    private static Map<String, Integer> values(List<BGCell> cells) {
        // The TreeMap sorts by account so that toString gives a fixed text such as "{A001=10,
        // A002=20}"; cells of different entities with the same account would overwrite each other,
        // so this suits single-entity answers only.
        Map<String, Integer> values = new TreeMap<>();
        for (BGCell cell : cells)
            values.put(cell.getMemberMap().get("Account"), ((BigDecimal) cell.getValue()).intValue());
        return values;
    }

    @Test
    void reportSaveStoresAndReturnsChangedCells() {
        // The first save of 10 is reported as a change.
        List<BGCell> changed = save("E0101", "A001", "10");
        assertEquals("{A001=10}", values(changed).toString());
        // Saving the same 10 again reports nothing, because the value did not change.
        assertTrue(save("E0101", "A001", "10").isEmpty());
        assertEquals("{A001=12}", values(save("E0101", "A001", "12")).toString());
    }

    @Test
    void exportReturnsStoredCellsWithoutLeafRules() {
        save("E0101", "A001", "10");
        // After a plain save, export gives A001 alone; no A002 or A003 is computed, unlike
        // reportQuery in the next test.
        assertEquals("{A001=10}", values(service.export(701L, query())).toString());
    }

    @Test
    void reportQueryRunsTemplateLeafRulesInSuccessorOrderAndSaves() {
        save("E0101", "A001", "10");
        // R02 gives A002 = 20 first, then R01 A003 = 10 + 20
        assertEquals("{A001=10, A002=20, A003=30}", values(service.reportQuery(701L, query())).toString());
        // Export now shows the computed A002 and A003, so reportQuery also stored them.
        assertEquals("{A001=10, A002=20, A003=30}", values(service.export(701L, query())).toString());
    }

    @Test
    void reportQueryByRuleIdsRunsOnlyThoseRules() {
        save("E0101", "A001", "10");
        // Only R01 runs: A002 has no value, so A003 = 10 + empty = 10, and A002 is absent from the
        // answer.
        assertEquals("{A001=10, A003=10}", values(service.reportQuery(Collections.singleton(501L), query())).toString());
    }

    /**
     * Template 703: the leaf rules R02 A002 = A001 * 2 and R06 A003 = A001 of the previous period, both on Money and in
     * one level of the DAG, and the NOTLEAF rule R07 A003 = A001 + A002 on the non-aggregating metric Rate.
     */
    @Test
    void reportQueryRunsOffsetAndNotLeafRulesThroughTheMdxEngine() {
        // This FY2024.M01 value of 10 is what R06 reads as A001 of the previous period when it
        // computes FY2024.M02.
        save("E0101", "A001", "10");
        // Each row gives entity, account, metric and value for a FY2024.M02 cell.
        List<BGCell> m02 = new ArrayList<>();
        for (String[] c : new String[][]{{"E0101", "A001", "Money", "4"}, {"E0102", "A001", "Money", "1"},
                {"E0101", "A001", "Rate", "2"}, {"E0102", "A002", "Rate", "3"}}) {
            Map<String, String> m = members(c[0], c[1]);
            m.put("BudgetPeriod", "FY2024.M02");
            m.put("Metric", c[2]);
            m02.add(new BGCell(m, new BigDecimal(c[3])));
        }
        // Written with saveUnCheck because the save helper is fixed to FY2024.M01 and Money and
        // goes through reportSave.
        OlapCommService.getInstance().saveUnCheck(new SaveRequest(1L, 21L, m02));
        // Queries E01 and E0101, not E0102, so E0102's values count only through E01.
        Map<String, Set<String>> info = info(new LinkedHashSet<>(Arrays.asList("E01", "E0101")));
        info.put("BudgetPeriod", new HashSet<>(Collections.singleton("FY2024.M02")));
        info.put("Metric", new HashSet<>(Arrays.asList("Money", "Rate")));
        Map<String, Integer> values = new TreeMap<>();
        for (BGCell cell : service.reportQuery(703L, Collections.singletonList(new QueryRequest(1L, 21L, info)))) {
            Map<String, String> m = cell.getMemberMap();
            // The key carries metric and entity as well, because values() keys by account alone
            // and would lose cells here.
            values.put(m.get("Metric") + " " + m.get("Entity") + "/" + m.get("Account"), ((BigDecimal) cell.getValue()).intValue());
        }
        // Money E0101: A002 = 4 * 2 = 8, and A003 = 10 from the earlier period. Money E01: A001 =
        // 4 + 1 = 5, while A002 and A003 equal E0101's 8 and 10. Rate E01: A003 = 2 + 3 = 5 from
        // R07, and E0101, a leaf, gets no Rate A003.
        assertEquals("{Money E01/A001=5, Money E01/A002=8, Money E01/A003=10, Money E0101/A001=4, Money E0101/A002=8, "
                + "Money E0101/A003=10, Rate E01/A001=2, Rate E01/A002=3, Rate E01/A003=5, Rate E0101/A001=2}", values.toString());
    }

    @Test
    void floatMemberGivesRowsOfStoredCells() {
        save("E0101", "A001", "10");
        // E0102 is stored on A002, not on A001.
        save("E0102", "A002", "5");
        FloatQueryRequest request = new FloatQueryRequest();
        request.setNumber("F1");
        request.setModelId(1L);
        request.setDatasetId(21L);
        request.setMemberInfo(info(new HashSet<>(Arrays.asList("E0101", "E0102"))));
        request.setFloatDims(Collections.singletonList("Entity"));
        FloatQueryRequest.FixedDim fixed = new FloatQueryRequest.FixedDim();
        fixed.setDimNumbers(Collections.singletonList("Account"));
        fixed.setMemberNumbers(Collections.singletonList(Collections.singletonList("A001")));
        request.setFixedDim(fixed);
        // The last argument is passed as "0".
        List<FloatRows> rows = service.getFloatMember(701L, Collections.singletonList(request), "0");
        // One FloatRows comes back per request, carrying the request's number.
        assertEquals(1, rows.size());
        assertEquals("F1", rows.get(0).getNumber());
        // Only E0101 holds a value on the fixed account A001, so it forms the single row and E0102
        // is left out.
        assertEquals(1, rows.get(0).getFloatRows().size());
        assertEquals(Collections.singletonList("E0101"), ((FloatRows.FloatRow) rows.get(0).getFloatRows().get(0)).getColItems());
    }

    @Test
    void dagGraphOrdersRulesBySuccessors() {
        // R02's successors "501,502,999": the edge to R01 only (itself and rules outside the list are left out)
        MutableGraph<Long> graph = service.buildDagGraph(RuleService.getInstance().listRule(31L, true, null));
        assertEquals(new HashSet<>(Arrays.asList(501L, 502L, 506L, 507L)), graph.nodes());
        // 506 and 507 are nodes without any edge.
        assertEquals(1, graph.edges().size());
        assertEquals(Collections.singleton(501L), graph.successors(502L));
        // R02 has no predecessor, so it is ordered before R01.
        assertEquals(0, graph.inDegree(502L));
    }
}
