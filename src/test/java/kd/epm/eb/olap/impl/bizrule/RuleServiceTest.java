/*
 * Tests RuleService on the rules of business model 31: listing with status and scope filters,
 * direct rules by template, and the rule cache and its invalidation. Further tests cover a
 * float-row rule trial, RangeMapUtils.union and the JSON round trip of dimension info. The ids
 * helpers collect rule ids into a TreeSet, so assertions ignore order and duplicates. In
 * cacheHitAndInvalidation the order of calls matters: disable writes straight to storage, the
 * cached lists keep the old rules until one of the delete methods runs, and only then does a
 * rule's new status show.
 */
package kd.epm.eb.olap.impl.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Seed;

/** Rules of the test seed (business model 31): R01 A003=A001+A002 and R02 A002=A001*2 (leaf, enabled), R03 A001=A002
 * (disabled, with a function and a period offset), R04 (leaf, empty entity scope), R05 (ruletype 1). */
class RuleServiceTest {
    private final RuleService service = RuleService.getInstance();

    @BeforeEach
    void load() {
        Seed.load("seed.json");
    }

    private static Set<Long> ids(List<RuleDto> rules) {
        // TreeSet sorts the ids, so two lists holding the same rules in different orders compare
        // equal.
        return rules.stream().map(RuleDto::getId).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<Long> ids(Long... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    @Test
    void directRulesOfTemplate() {
        // Template 701 holds R01 to R03 directly; template 702 holds none.
        assertEquals(ids(501L, 502L, 503L), service.getDirectRuleByTempId(701L));
        assertTrue(service.getDirectRuleByTempId(702L).isEmpty());
    }

    @Test
    void listRuleCarriesFormulaMembersScopeAndFunctions() {
        // With neither status nor scope given, enabled and disabled rules both come back, but R04
        // and R05 are absent.
        List<RuleDto> rules = service.listRule(31L, null, null);
        assertEquals(ids(501L, 502L, 503L, 506L, 507L), ids(rules));
        RuleDto r03 = rules.stream().filter(r -> r.getId() == 503L).findFirst().get();
        assertEquals("MBR:[formult1]=MBR:[formult2]", r03.getFormulaString());
        // Copying into a TreeMap sorts the keys, so toString has a fixed order whatever map the
        // rule uses.
        assertEquals("{Account=[A001], Metric=[Money]}", new TreeMap<>(r03.getLeftMembers()).toString());
        assertEquals(21L, r03.getDataSetId());
        assertEquals("F`Fixed`1", r03.getFunctions().get(0).getFunctionKey());
        // the function's Entity member joins the right member it refers to; the period variable gives its offset
        assertEquals("{Account=[A002], Entity=[E0102]}", new TreeMap<>(r03.getRightMembers().get("formult2")).toString());
        RuleRightItemDto right = r03.getRuleRightItemDto().get(0);
        // The period offset appears both on the right item and in the offset map keyed by the
        // member key, and both are -1.
        assertEquals(Integer.valueOf(-1), right.getPeriodOffset());
        assertEquals(Integer.valueOf(-1), r03.getOffsetMap().get("formult2"));
        assertTrue(r03.getUseScope().contains("Money"));
    }

    @Test
    void listRuleFiltersStatusAndScope() {
        // true keeps the enabled rules and false keeps only the disabled R03.
        assertEquals(ids(501L, 502L, 506L, 507L), ids(service.listRule(31L, true, null)));
        assertEquals(ids(503L), ids(service.listRule(31L, false, null)));
        // Model id 0 with an empty list of rule ids gives no rules.
        assertTrue(service.listRule(0L, true, Collections.emptyList()).isEmpty());
        // a leaf rule whose scope has no leaf entity is dropped when empty scopes are checked, kept when not
        assertTrue(service.listRule(null, null, Arrays.asList(504L, 505L)).isEmpty());
        List<RuleDto> unchecked = service.listRule(new QFilter("id", "=", 504L), false, null);
        assertEquals(ids(504L), ids(unchecked));
        assertTrue(unchecked.get(0).getLeftMembers().get("Entity").isEmpty());
        // scope E01 with all descendants, leaf rule: the leaf entities
        RuleDto r01 = service.listRule(null, true, Collections.singleton(501L)).get(0);
        assertEquals(ids(501L), ids(Collections.singletonList(r01)));
        assertEquals(new TreeSet<>(Arrays.asList("E0101", "E0102")), new TreeSet<>(r01.getLeftMembers().get("Entity")));
    }

    private static void disable(long ruleId) {
        // The change is saved directly with the ORM, not through RuleService, so RuleService's
        // cache does not see it.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "eb_bizruleset");
        rule.set("status", false);
        SaveServiceHelper.save(new DynamicObject[] {rule});
    }

    @Test
    void cacheHitAndInvalidation() {
        // This first call fills the cache while R02 is still enabled.
        assertEquals(ids(501L, 502L, 506L, 507L), ids(service.listRuleFromCache(31L)));
        disable(502L);
        List<RuleDto> cached = service.listRuleFromCache(31L);
        // R02 is still listed after being disabled, so this list came from the cache and not from
        // storage.
        assertEquals(ids(501L, 502L, 506L, 507L), ids(cached));
        assertEquals("MBR:[formult1]=MBR:[formult2]+MBR:[formult3]",
                cached.stream().filter(r -> r.getId() == 501L).findFirst().get().getFormulaString());
        assertEquals(ids(501L, 502L, 506L, 507L), ids(service.listRuleFromCacheContext(31L)));

        // Deleting the entry for model 31 makes both cached lists reload and drop R02.
        service.deleteRuleFromCache(31L);
        assertEquals(ids(501L, 506L, 507L), ids(service.listRuleFromCacheContext(31L)));
        assertEquals(ids(501L, 506L, 507L), ids(service.listRuleFromCache(31L)));

        disable(501L);
        assertEquals(ids(501L, 506L, 507L), ids(service.listRuleFromCacheContext(31L)));
        // After 501 is disabled the context list still shows it, and only clearing by model 1
        // makes business model 31's list reload without it.
        service.deleteRuleFromCacheByModel(1L);
        assertEquals(ids(506L, 507L), ids(service.listRuleFromCacheContext(31L)));
    }

    /**
     * Rule trial of float rows, template 703: its NOTLEAF rule R07 A003 = A001 + A002 on Rate runs through the MDX engine;
     * the queried V9, which the flat Version lacks, is left out.
     */
    @Test
    void floatRuleTrialLeavesOutAMemberMissingFromAFlatDimension() {
        // This changes the cached model 1 so that Version is flat; the queried V9 is absent from
        // it.
        ModelCacheContext.getOrCreate(1L).getDimension("Version").setTreeModel(false);
        Map<String, String> cell = new HashMap<>();
        Map<String, Set<String>> info = new HashMap<>();
        String[][] members = {{"Entity", "E0101"}, {"Account", "A001"}, {"BudgetPeriod", "FY2024.M01"}, {"Version", "V1"},
                {"DataType", "Budget"}, {"AuditTrail", "EntityInput"}, {"Currency", "CNY"}, {"ChangeType", "CurrentPeriod"}, {"Metric", "Rate"}};
        // Each pair fills two maps: the saved cell, and a single-member query that is widened
        // below.
        for (String[] m : members) {
            cell.put(m[0], m[1]);
            info.put(m[0], new HashSet<>(Collections.singleton(m[1])));
        }
        // saveUnCheck stores A001 = 1 on the Rate metric for E0101.
        OlapCommService.getInstance().saveUnCheck(new SaveRequest(1L, 21L, new ArrayList<>(Collections.singletonList(new BGCell(cell, BigDecimal.ONE)))));
        // The query is widened to E01 and E0101, three accounts, and V1 with V9.
        info.put("Entity", new HashSet<>(Arrays.asList("E01", "E0101")));
        info.put("Account", new HashSet<>(Arrays.asList("A001", "A002", "A003")));
        info.put("Version", new HashSet<>(Arrays.asList("V1", "V9")));
        FloatQueryRequest request = new FloatQueryRequest();
        request.setNumber("F1");
        request.setModelId(1L);
        request.setDatasetId(21L);
        request.setRangeType(1);
        request.setMemberInfo(info);
        // Account floats, so each row's column items name one account.
        request.setFloatDims(Collections.singletonList("Account"));
        FloatQueryRequest.FixedDim fixed = new FloatQueryRequest.FixedDim();
        fixed.setDimNumbers(Collections.singletonList("Entity"));
        fixed.setMemberNumbers(Collections.singletonList(Collections.singletonList("E01")));
        request.setFixedDim(fixed);
        List<FloatRows> rows = OlapReportService.getInstance().getFloatMember(703L, Collections.singletonList(request), "1");
        // The rows are sorted before comparing, so the assertion does not depend on row order.
        // A001 comes from the stored value and A003 from the rule.
        assertEquals("[[A001], [A003]]", rows.get(0).getFloatRows().stream()
                .map(r -> ((FloatRows.FloatRow) r).getColItems().toString()).sorted().collect(Collectors.toList()).toString());
    }

    /** The union of a range with one that has no members of a dimension (an empty range) is the first range. */
    @Test
    void rangeUnionKeepsTheRangeWhenTheOtherLacksADimension() {
        Map<String, Set<String>> left = new HashMap<>();
        left.put("Entity", Collections.singleton("E0101"));
        left.put("Account", Collections.singleton("A001"));
        Map<String, Set<String>> right = Collections.singletonMap("Entity", Collections.singleton("E0102"));
        String[] dims = {"Entity", "Account"};
        // The union is checked in both argument orders, and each gives left back unchanged.
        assertEquals(left, RangeMapUtils.union(dims, left, right));
        assertEquals(left, RangeMapUtils.union(dims, right, left));
    }

    @Test
    void dimensionInfoKeepsSpacesInValuesOnRoundTrip() {
        // The seven field names line up by position with the values added below; the name value
        // contains a space.
        DynamicInfoCollection info = new DynamicInfoCollection("members", new String[] {"id", "number", "longnumber", "name", "dimNum", "shortnumber", "datasetnumber"});
        info.addInfo(new Object[] {"1001", "E0102", "Entity!E01!E0102", "North Branch", "Entity", "ent", "DS1"});
        DynamicInfoCollection back = RuleManageJsonUtil.getDyInfoCollection(RuleManageJsonUtil.writeInfoAsString(info));
        // Compares the whole value array of the first row, so a single trimmed or changed field
        // fails the test.
        assertEquals(info.getValues().get(0).getValues(), back.getValues().get(0).getValues());
    }
}
