/*
 * Tests cover three things: how AnalysisCanvasDatasetService stores and reads canvas records, how
 * AnalysisCubeService creates, reuses and drops analysis cubes and their Sandbox members per box,
 * and how OlapManager saves and queries inside an analysis context. Each test reloads the seed and
 * draws fresh canvas and box ids from a counter shared by the whole class, because the cube
 * service keeps its cache for the life of the JVM. The sandbox helper sets an AnalysisContext for
 * one cube id only while it looks the cube up. tearDown clears any context a test left behind, so
 * no context leaks into the next test.
 */
package kd.epm.eb.olap.analysiscanvas;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.*;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCanvasDatasetService;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Seed;

class AnalysisCanvasTest {

    /**
     * Model 1 and dataset 21 of the seed; every record, cube lookup and save in this class uses
     * this pair.
     */
    static final long MODEL = 1L, DS = 21L;
    /** AnalysisCubeService caches by canvas:box:dataset for the JVM: each test uses its own box ids. */
    static final AtomicLong IDS = new AtomicLong(1000);

    final AnalysisCanvasDatasetService records = AnalysisCanvasDatasetService.getInstance();
    final AnalysisCubeService cubes = AnalysisCubeService.getInstance();
    long canvas, box1, box2;

    @BeforeEach
    void setUp() {
        Seed.load("seed.json");
        // The counter starts at 1000 and each setUp takes three values, so the first test run gets
        // canvas 1001, box1 1002 and box2 1003, and no later test repeats them.
        canvas = IDS.incrementAndGet();
        box1 = IDS.incrementAndGet();
        box2 = IDS.incrementAndGet();
    }

    @AfterEach
    void tearDown() {
        // The save/query test sets a context and leaves it set, so clearing here keeps the next
        // test outside any analysis context.
        OlapContext.clearAnalysisContext();
    }

    /**
     * Builds an unsaved record whose cube number comes from the cube id, so cube 7 gives
     * "CUBEDS1_ANA7". This is the same pattern getAnalysisDataset is asserted to produce.
     */
    static AnalysisCanvasDataset record(long dataset, long canvas, long cube, long box, int seq) {
        AnalysisCanvasDataset m = new AnalysisCanvasDataset();
        m.setDataset(dataset);
        m.setCanvasId(canvas);
        m.setAnalysisCubeId(cube);
        m.setAnalysisCubeNum("CUBEDS1_ANA" + cube);
        m.setBoxId(box);
        m.setSeq(seq);
        return m;
    }

    /** Whether the analysis cube exists in Shrek, and its Sandbox members. */
    static Set<String> sandbox(long cubeId) {
        // The helper returns null when the cube does not exist, so the tests can use assertNull to
        // show that no cube was built or that a cube was dropped.
        OlapContext.setAnalysisContext(new AnalysisContext(cubeId));
        try {
            Model model = ModelCacheContext.getOrCreate(MODEL).getModelobj();
            Dataset ds = DatasetServiceHelper.getInstance().getDataSet(DS);
            return ShrekOlapServiceHelper.existCube(model, ds) ? ShrekOlapServiceHelper.getAllMembers(model, ds, "Sandbox") : null;
        } finally {
            OlapContext.clearAnalysisContext();
        }
    }

    static BGCell cell(String entity, String value) {
        // The two arrays are paired by index: every dimension except Entity gets a fixed member,
        // so two cells differ only in entity and value.
        String[] dims = {"Entity", "Account", "BudgetPeriod", "Version", "DataType", "AuditTrail", "Currency", "ChangeType", "Metric"};
        String[] mems = {entity, "A001", "FY2024.M01", "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod", "Money"};
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < dims.length; i++)
            map.put(dims[i], mems[i]);
        return new BGCell(map, new BigDecimal(value));
    }

    static Map<String, Set<String>> query(String entity) {
        Map<String, Set<String>> q = new HashMap<>();
        // Reuses cell's member map and ignores its value, giving one single-member set per
        // dimension. Querying E01 sums its leaves, so the saves of 10 and 5 read back as 15.
        cell(entity, "0").getMemberMap().forEach((d, m) -> q.put(d, new HashSet<>(Collections.singleton(m))));
        return q;
    }

    // ---- AnalysisCanvasDatasetService

    @Test
    void addGivesIdsAndLoadByBoxReadsTheRecordBack() {
        // Both records share cube 7 but differ in box and seq, which lets the loads below tell
        // them apart.
        AnalysisCanvasDataset a = record(DS, canvas, 7L, box1, 1), b = record(DS, canvas, 7L, box2, 2);
        records.add(Arrays.asList(a, b));
        // add sets the ids on the objects passed in, so a and b can be compared afterwards without
        // reloading.
        assertNotNull(a.getId());
        assertNotEquals(a.getId(), b.getId());

        AnalysisCanvasDataset got = records.loadByBox(box2, DS);
        assertEquals(Arrays.asList(b.getId(), DS, canvas, 7L, "CUBEDS1_ANA7", box2, 2),
                Arrays.asList(got.getId(), got.getDataset(), got.getCanvasId(), got.getAnalysisCubeId(),
                        got.getAnalysisCubeNum(), got.getBoxId(), got.getSeq()));
        // The two-argument loadByBox needs both box and dataset to match and gives null otherwise.
        // The one-argument form gives a list, which is empty for an unknown box.
        assertNull(records.loadByBox(box2, 99L));
        assertEquals(Collections.singletonList(a.getId()),
                records.loadByBox(box1).stream().map(AnalysisCanvasDataset::getId).collect(Collectors.toList()));
        assertTrue(records.loadByBox(-1L).isEmpty());
    }

    @Test
    void loadMaxSeqByDatasetTakesTheHighestSeq() {
        // No record exists yet for DS, so there is no maximum.
        assertNull(records.loadMaxSeqByDataset(DS));
        // The seq-9 record belongs to dataset 22, so the maximum over DS is 5, not 9.
        records.add(Arrays.asList(record(DS, canvas, 7L, box1, 3), record(DS, canvas, 7L, box2, 5), record(22L, canvas, 8L, box1, 9)));
        assertEquals(5, records.loadMaxSeqByDataset(DS).getSeq());
    }

    @Test
    void hasUseAnalysisCube() {
        records.add(Collections.singletonList(record(DS, canvas, 7L, box1, 1)));
        assertTrue(records.hasUseAnalysisCube(7L));
        assertFalse(records.hasUseAnalysisCube(8L));
    }

    @Test
    void loadByCanvasAndByDataset() {
        // The third record is on canvas+1. loadByCanvas(canvas) therefore yields datasets DS then
        // 22, and loadByDataset(DS) yields canvas then canvas+1, in that order.
        records.add(Arrays.asList(record(DS, canvas, 7L, box1, 1), record(22L, canvas, 8L, box1, 1), record(DS, canvas + 1, 7L, box2, 2)));
        assertEquals(Arrays.asList(DS, 22L),
                records.loadByCanvas(canvas).stream().map(AnalysisCanvasDataset::getDataset).collect(Collectors.toList()));
        assertEquals(Arrays.asList(canvas, canvas + 1),
                records.loadByDataset(DS).stream().map(AnalysisCanvasDataset::getCanvasId).collect(Collectors.toList()));
        assertTrue(records.loadByCanvas(-1L).isEmpty());
        assertTrue(records.loadByDataset(-1L).isEmpty());
    }

    @Test
    void deleteById() {
        AnalysisCanvasDataset a = record(DS, canvas, 7L, box1, 1), b = record(DS, canvas, 7L, box2, 2);
        records.add(Arrays.asList(a, b));
        records.deleteById(Collections.singletonList(a.getId()));
        assertNull(records.loadByBox(box1, DS));
        assertNotNull(records.loadByBox(box2, DS));
    }

    // ---- AnalysisCubeService

    @Test
    void getAnalysisDatasetCreatesTheCubeWithItsSandboxMemberAndRecordsIt() {
        // A fresh box gets seq 1, and the cube gets the Sandbox member "sb" + seq, which is sb1.
        AnalysisCanvasDataset ds = cubes.getAnalysisDataset(canvas, box1, DS);
        assertEquals(1, ds.getSeq());
        assertEquals("CUBEDS1_ANA" + ds.getAnalysisCubeId(), ds.getAnalysisCubeNum());
        assertEquals(Collections.singleton("sb1"), sandbox(ds.getAnalysisCubeId()));
        AnalysisCanvasDataset stored = records.loadByBox(box1, DS);
        assertEquals(ds.getId(), stored.getId());
        assertEquals(ds.getAnalysisCubeId(), stored.getAnalysisCubeId());
    }

    @Test
    void anotherBoxReusesTheDatasetsCubeWithTheNextSandboxMember() {
        AnalysisCanvasDataset first = cubes.getAnalysisDataset(canvas, box1, DS);
        // The second box of the same dataset reuses the cube and gets seq 2, so the cube now has
        // sb1 and sb2 and there are two records.
        AnalysisCanvasDataset second = cubes.getAnalysisDataset(canvas, box2, DS);
        assertEquals(first.getAnalysisCubeId(), second.getAnalysisCubeId());
        assertEquals(2, second.getSeq());
        assertEquals(new HashSet<>(Arrays.asList("sb1", "sb2")), sandbox(first.getAnalysisCubeId()));
        assertEquals(2, records.loadByDataset(DS).size());
    }

    @Test
    void getAnalysisDatasetReturnsAnExistingRecordWithoutCreating() {
        // The stored record points at cube 7, which was never built. sandbox(7L) being null shows
        // that getAnalysisDataset returned this record without creating a cube.
        AnalysisCanvasDataset existing = record(DS, canvas, 7L, box1, 4);
        records.add(Collections.singletonList(existing));
        AnalysisCanvasDataset got = cubes.getAnalysisDataset(canvas, box1, DS);
        assertEquals(existing.getId(), got.getId());
        assertEquals(4, got.getSeq());
        assertNull(sandbox(7L));
        assertEquals(1, records.loadByDataset(DS).size());
    }

    @Test
    void syncForSaveBoxCreatesForTheBoxAndDropsRecordsOfDeletedDatasets() {
        // This record points at dataset 99, which syncForSaveBox treats as deleted and removes.
        AnalysisCanvasDataset gone = record(99L, canvas, 8L, box1, 1);
        records.add(Arrays.asList(record(DS, canvas, 7L, box1, 1), gone));
        // For box2 it records DS with the existing cube 7 and the next seq, 2, and adds only sb2.
        // No sb1 exists because the box1 record was added directly. Two records remain on the
        // canvas.
        cubes.syncForSaveBox(canvas, box2);
        AnalysisCanvasDataset created = records.loadByBox(box2, DS);
        assertEquals(Arrays.asList(7L, 2), Arrays.asList(created.getAnalysisCubeId(), created.getSeq()));
        assertEquals(Collections.singleton("sb2"), sandbox(7L));
        assertNull(records.loadByBox(box1, 99L));
        assertEquals(2, records.loadByCanvas(canvas).size());
    }

    @Test
    void delSandboxMemberDropsTheBoxMemberAndTheCubeOnceUnused() {
        AnalysisCanvasDataset first = cubes.getAnalysisDataset(canvas, box1, DS);
        cubes.getAnalysisDataset(canvas, box2, DS);
        long cubeId = first.getAnalysisCubeId();

        // Removing box1 deletes its record and sb1, but the cube stays because box2 still uses it.
        // Removing box2 then leaves the cube unused, so the cube is dropped.
        cubes.delSandboxMember(Collections.singletonList(box1));
        assertNull(records.loadByBox(box1, DS));
        assertEquals(Collections.singleton("sb2"), sandbox(cubeId));

        cubes.delSandboxMember(Collections.singletonList(box2));
        assertFalse(records.hasUseAnalysisCube(cubeId));
        assertNull(sandbox(cubeId));
    }

    // ---- OlapManager in an analysis context

    @Test
    void saveAndQueryInAnAnalysisContextUseTheAnalysisCube() {
        // Creating the record for box1 gives seq 1, so the member is sb1.
        String sb = "sb" + cubes.getAnalysisDataset(canvas, box1, DS).getSeq();
        // This context names a canvas and a box, unlike the helper's context, which names only a
        // cube.
        OlapContext.setAnalysisContext(new AnalysisContext(canvas, box1));
        SaveRequest save = new SaveRequest(MODEL, DS, new ArrayList<>(Arrays.asList(cell("E0101", "10"), cell("E0102", "5"))));
        save.setFixMemberList(Collections.singletonList(new FixMember("Sandbox", sb)));
        assertEquals(2, OlapManager.getInstance().saveList(save).size());

        OlapContext.setAnalysisContext(new AnalysisContext(canvas, box1));
        Map<String, Set<String>> q = query("E01");
        q.put("Sandbox", new HashSet<>(Collections.singleton(sb)));
        List<BGCell> got = OlapManager.getInstance().queryList(new QueryRequest(MODEL, DS, q));
        assertEquals(1, got.size());
        // compareTo ignores scale, so 15 and 15.00 both count as equal.
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) got.get(0).getValue()));
        assertEquals(1, records.loadByDataset(DS).size()); // the context's box found its record: none made for box 0

        OlapContext.clearAnalysisContext();
        // Without a context, the same query goes to the dataset's own cube, which holds neither
        // saved cell.
        assertTrue(OlapManager.getInstance().queryList(new QueryRequest(MODEL, DS, query("E01"))).isEmpty());
    }
}
