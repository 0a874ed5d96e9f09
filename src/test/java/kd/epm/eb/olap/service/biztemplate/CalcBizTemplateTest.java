/*
 * Tests OlapCommService.calcAndSave, OlapCommService.queryByRule and CalcBizTemplate.doService on
 * the single rule A003 = A001 + A002, built by request() with a chosen execute range. Before each
 * test the seed is loaded and three cells are stored, which SEEDED mirrors. lock() writes data
 * locks into Seed.settings to steer which cells may be computed. Answers and stored cells are
 * compared as sorted "entity/account" maps of trailing-zero-free decimals.
 */
package kd.epm.eb.olap.service.biztemplate;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import standin.Seed;

/** calcAndSave (CalcBizTemplate) and queryByRule (QueryBizTemplate) with the rule A003 = A001 + A002. */
class CalcBizTemplateTest {

    /**
     * The model and dataset ids used by every request in these tests.
     */
    static final Long MODEL = 1L, DS = 21L;
    /**
     * This order lines up with the positional member arrays in cell() and scope().
     */
    static final String[] DIMS = {"Entity", "Account", "BudgetPeriod", "Version", "DataType", "AuditTrail", "Currency", "ChangeType", "Metric"};
    /**
     * Built through map(), so it compares equal to values() of the three cells stored in load().
     */
    static final Map<String, Object> SEEDED = map("E0101/A001", 100, "E0101/A002", 30, "E0102/A001", 50);
    final OlapCommService service = OlapCommService.getInstance();

    @BeforeEach
    void load() {
        Seed.load("seed.json");
        // No A003 is stored, so any A003 in an answer was computed by the rule.
        service.saveUnCheck(new SaveRequest(MODEL, DS, new ArrayList<>(Arrays.asList(
                cell("E0101", "A001", "100"), cell("E0101", "A002", "30"), cell("E0102", "A001", "50")))));
    }

    static BGCell cell(String entity, String account, String value) {
        // Only entity and account vary; the other seven members match one position each of DIMS.
        String[] members = {entity, account, "FY2024.M01", "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod", "Money"};
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < DIMS.length; i++) map.put(DIMS[i], members[i]);
        return new BGCell(map, new BigDecimal(value));
    }

    static Map<String, Set<String>> scope() {
        // Comma-separated lists, split per dimension: the scope covers both entities and all three
        // accounts of FY2024.M01.
        String[] members = {"E0101,E0102", "A001,A002,A003", "FY2024.M01", "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod", "Money"};
        Map<String, Set<String>> map = new HashMap<>();
        for (int i = 0; i < DIMS.length; i++) map.put(DIMS[i], set(members[i].split(",")));
        return map;
    }

    static Set<String> set(String... numbers) {
        return new LinkedHashSet<>(Arrays.asList(numbers));
    }

    /** A003 = A001 + A002 on the Account main dimension (id 12), filled as RuleService.listRule fills a RuleDto. */
    static AlgoCalcRequest request(String executeRange) {
        RuleDto rule = new RuleDto();
        rule.setId(501L);
        rule.setModelId(MODEL);
        rule.setNumber("R001");
        rule.setBizCtrlRangeId(31L);
        rule.setMainDimensionId(12L);
        // formult1 and formult2 are bound to A001 and A002 by the items built below; the left
        // side's member comes from setLeftMembers.
        rule.setFormulaString("MBR:[formult0]=MBR:[formult1]+MBR:[formult2]");
        // The platform's LeafFeature and the module's LeafFeature both get the same range text
        // ("LEAF", "NOTLEAF" or "ALL" in these tests).
        rule.setLeafFeature(kd.bos.algo.olap.LeafFeature.of(executeRange));
        rule.setNewLeafFeature(LeafFeature.of(executeRange));
        rule.setLeftMembers(new LinkedHashMap<>(Collections.singletonMap("Account", set("A003"))));
        rule.setDataSetId(DS);
        rule.setFunctions(new ArrayList<>());
        rule.setDimRefProp(new HashMap<>());
        rule.setCalcRefMember(new HashMap<>());
        List<RuleRightItemDto> items = new ArrayList<>();
        Map<String, Map<String, Set<String>>> right = new HashMap<>(), rightPage = new HashMap<>();
        // Each right-hand reference gets one item with a single Account member; right and
        // rightPage get separate copies of the same map.
        for (String[] ref : new String[][]{{"formult1", "A001"}, {"formult2", "A002"}}) {
            FormulaMemberDto account = new FormulaMemberDto();
            account.setDimNumber("Account");
            account.setDimShortNumber("acc");
            account.setNumber(ref[1]);
            Map<String, Set<String>> refMap = new LinkedHashMap<>(Collections.singletonMap("Account", set(ref[1])));
            RuleRightItemDto item = new RuleRightItemDto(ref[0], new ArrayList<>(Collections.singletonList(account)), refMap);
            item.setDataSetId(DS);
            items.add(item);
            right.put(ref[0], new HashMap<>(refMap));
            rightPage.put(ref[0], new HashMap<>(refMap));
        }
        rule.setRuleRightItemDto(items);
        rule.setRightMembers(right);
        rule.setRightPageMembers(rightPage);
        // The union of both right-hand members.
        rule.setUnionPageRightMembers(new HashMap<>(Collections.singletonMap("Account", set("A001", "A002"))));
        return new AlgoCalcRequest(MODEL, DS, scope(), new ArrayList<>(Collections.singletonList(rule)));
    }

    static void lock(String... entities) {
        StringBuilder locks = new StringBuilder();
        // Each lock covers FY2024.M01, V1 and Budget for one entity; the string is built with a
        // leading comma that substring(1) drops, so a call with no entity would throw.
        for (String entity : entities)
            locks.append(",{'BudgetPeriod':'FY2024.M01','Version':'V1','DataType':'Budget','Entity':'").append(entity).append("'}");
        // The put replaces any earlier dataLocks setting instead of adding to it.
        Seed.settings().put("dataLocks", JSON.parseArray("[" + locks.substring(1) + "]"));
    }

    /** "entity/account" -> value */
    static Map<String, Object> values(List<BGCell> cells) {
        Map<String, Object> map = new TreeMap<>();
        for (BGCell c : cells)
            map.put(c.getMemberMap().get("Entity") + "/" + c.getMemberMap().get("Account"), ((BigDecimal) c.getValue()).stripTrailingZeros());
        return map;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new TreeMap<>();
        // Arguments alternate key and value; the value goes through toString, so Integer literals
        // work, and an odd count throws.
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], new BigDecimal(kv[i + 1].toString()).stripTrailingZeros());
        return map;
    }

    Map<String, Object> stored() {
        // Reads the saved leaf cells over the whole scope, to check what a call wrote.
        return values(service.queryLeafList(new QueryRequest(MODEL, DS, scope())));
    }

    @Test
    void calcAndSaveComputesTheLeftCellsInShrek() {
        // Pass: a leaf rule without offsets or functions, its range not locked (only FY2024.M02 is)
        Seed.settings().put("dataLocks", JSON.parseArray("[{'BudgetPeriod':'FY2024.M02','Entity':'E0101'}]"));
        // E0101: 100 + 30 = 130; E0102: 50 + no A002 = 50. Only the computed cells are returned.
        assertEquals(map("E0101/A003", 130, "E0102/A003", 50), values(service.calcAndSave(request("LEAF"))));
        Map<String, Object> expected = new TreeMap<>(SEEDED);
        expected.putAll(map("E0101/A003", 130, "E0102/A003", 50));
        // Both results are stored beside the seeded cells.
        assertEquals(expected, stored());
    }

    @Test
    void withoutSavingARuleForShrekAnswersTheComputedCells() {
        Map<String, Object> expected = new TreeMap<>(SEEDED);
        expected.putAll(map("E0101/A003", 130, "E0102/A003", 50));
        // doService answers the seeded cells as well as the computed ones.
        assertEquals(expected, values(CalcBizTemplate.newInstance().doService(request("LEAF"))));
        // The store is unchanged, so doService alone saves nothing.
        assertEquals(SEEDED, stored());
    }

    @Test
    void noNeedCalcChangesNothing() {
        // a NOTLEAF-only rule
        assertTrue(service.calcAndSave(request("NOTLEAF")).isEmpty());
        // Nothing is written.
        assertEquals(SEEDED, stored());
        // a leaf rule whose whole range is locked
        lock("E0101", "E0102");
        // With every entity of the range locked, nothing is computed or saved.
        assertTrue(service.calcAndSave(request("LEAF")).isEmpty());
        assertEquals(SEEDED, stored());
    }

    @Test
    void otherRulesRunThroughAlgoCalcAndSaveTheComputedCells() {
        // PartIn (E0101 locked, E0102 free): the locked cell is not computed
        lock("E0101");
        // Only E0102, which is not locked, gets its A003 of 50.
        assertEquals(map("E0102/A003", 50), values(service.calcAndSave(request("LEAF"))));
        // ALL (NoPass), nothing locked
        Seed.settings().remove("dataLocks");
        // E0102/A003 already holds 50 from the previous call, so only E0101's new 130 counts as
        // changed and is returned.
        assertEquals(map("E0101/A003", 130), values(service.calcAndSave(request("ALL"))));
        Map<String, Object> expected = new TreeMap<>(SEEDED);
        expected.putAll(map("E0101/A003", 130, "E0102/A003", 50));
        // Together the two calls leave both A003 cells stored.
        assertEquals(expected, stored());
    }

    @Test
    void queryByRuleAnswersTheComputedCellsOverTheStoredOnes() {
        // A stored 99 that the rule result should override.
        service.saveUnCheck(new SaveRequest(MODEL, DS, new ArrayList<>(Collections.singletonList(cell("E0101", "A003", "99")))));
        Map<String, Object> expected = new TreeMap<>(SEEDED);
        expected.putAll(map("E0101/A003", 130, "E0102/A003", 50));
        // E0101/A003 is answered as the computed 130 over the stored 99, and E0102/A003 as 50
        // although nothing is stored for it.
        assertEquals(expected, values(service.queryByRule(request("LEAF"))));
    }
}
