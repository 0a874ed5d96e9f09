/*
 * Tests the cube manager of the OLAP server registered under KDOlapServer's class name. The check
 * methods reject null or zero ids with KDBizException messages. The checkDelete methods pass on an
 * empty seed and refuse once saveCell has stored fact data. Each test reloads the seed and looks
 * the server and manager up again. The delete methods are called after the checks to show what
 * they remove and what stored data survives.
 */
package kd.epm.eb.olap.impl.dataSource;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDCubeManager;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.enums.KDStateEnum;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.dataSource.kd.KDOlapServer;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;
import standin.Seed;

/** The cube, dataset, dimension, member and view checks of the OLAP server's cube manager, on the test seed. */
class KDCubeManagerTest {

    /**
     * Ids from the seed: the model, dataset 21 and the Entity and Account dimensions.
     */
    static final Long MODEL = 1L, DATASET = 21L, ENTITY = 11L, ACCOUNT = 12L;
    static final Long E01 = 1002L, E0102 = 1001L, A001 = 1004L, A003 = 1006L;
    /**
     * The expected error messages are compared verbatim, so any change to the server's wording
     * breaks these tests.
     */
    static final String CUBE_HAS_DATA = "数据事实表里还检查到有数据，不能删除体系";

    IKDOlapServer server;
    IKDCubeManager manager;

    @BeforeEach
    void load() {
        Seed.load("seed.json");
        server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        manager = server.getCubeManager();
    }

    /** Stores E0101 / A001 / FY2024.M01 = 100 through the module's save. */
    static void saveCell() {
        List<IKDCell> cells = new ArrayList<>();
        // Nine members in dataset 21's dimension order, saved through business model 31; the cell
        // is E0101 / A001 / FY2024.M01 = 100.
        cells.add(KDCell.of(new String[]{"E0101", "A001", "FY2024.M01", "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod",
                "Money"}, new BigDecimal("100")));
        new OlapServiceCaller().save(KDOlapRequestUtils.of(MODEL, 31L, DATASET, cells));
    }

    static String error(Executable job) {
        // assertThrows fails the test unless a KDBizException is thrown, and the message is
        // returned for comparison.
        return assertThrows(KDBizException.class, job).getMessage();
    }

    @Test
    void checkCubeBuildsTheCubeAndLeavesTheServerRunning() {
        manager.checkCube(MODEL, DATASET);
        manager.checkCube(MODEL, new Long[]{1014L});
        assertTrue(manager.getAllCubeIds().contains(MODEL));
        assertEquals(KDStateEnum.RUN, server.getState().getState());
        // A zero cube id is rejected before any cube is built.
        assertEquals("cubeId is null or 0.", error(() -> manager.checkCube(0L, DATASET)));
    }

    @Test
    void cubeCanBeDeletedOnlyWithoutStoredData() {
        manager.checkDeleteCube(MODEL);
        saveCell();
        assertEquals(CUBE_HAS_DATA, error(() -> manager.checkDeleteCube(MODEL)));
        assertEquals("维度体系检查错误，体系id不能为空。", error(() -> manager.checkDeleteCube(null)));
        // With startShrek off, the same delete check passes even though data is stored, so the
        // data check depends on this setting.
        Seed.settings().put("startShrek", false);
        manager.checkDeleteCube(MODEL);

        // After deleteCube the model is gone from getAllCubeIds.
        manager.getCube(MODEL);
        manager.deleteCube(MODEL);
        assertFalse(manager.getAllCubeIds().contains(MODEL));
    }

    @Test
    void datasetChecksAndDelete() {
        manager.checkDataset(MODEL, DATASET);
        manager.checkDeleteDataset(MODEL, DATASET);
        saveCell();
        assertEquals(CUBE_HAS_DATA, error(() -> manager.checkDeleteDataset(MODEL, DATASET)));
        assertEquals("数据集id不能为空。", error(() -> manager.checkDataset(MODEL, null)));
        // CheckCube.deleteCube only checks its parameters: the stored cells stay
        manager.deleteDataset(MODEL, DATASET);
        // The data check still fails after deleteDataset.
        assertEquals(CUBE_HAS_DATA, error(() -> manager.checkDeleteDataset(MODEL, DATASET)));
    }

    @Test
    void dimensionChecksAndDelete() {
        manager.checkDimension(MODEL, new Long[]{ENTITY, ACCOUNT});
        // Overloads with and without a dataset; a null view id is accepted.
        manager.checkDimension(MODEL, ACCOUNT, null);
        manager.checkDimension(MODEL, DATASET, ACCOUNT, null);
        manager.checkDeleteDimension(MODEL, DATASET, ACCOUNT);
        saveCell();
        assertEquals("数据事实表里还检查到有数据，不能删除维度",
                error(() -> manager.checkDeleteDimension(MODEL, DATASET, ACCOUNT)));
        // without a dataset: asks for user-defined members of the dimension (the seed has none)
        manager.checkDeleteDimension(MODEL, null, ACCOUNT);
        // A zero dimension id is rejected.
        assertEquals("维度id不能为空或者为零。", error(() -> manager.checkDeleteDimension(MODEL, DATASET, 0L)));
        // deleteDimension reaches CheckDimension.check(cube, dimensionId, viewId), which (like delete) does nothing
        manager.deleteDimension(MODEL, DATASET, ACCOUNT);
        // The cell is still stored after deleteDimension, so the cube cannot be deleted.
        assertEquals(CUBE_HAS_DATA, error(() -> manager.checkDeleteCube(MODEL)));
    }

    @Test
    void memberWithStoredDataCannotBeDeleted() {
        saveCell();
        // checkMember passes even though data is stored; only the delete check looks at data.
        manager.checkMember(MODEL, ACCOUNT, null, new Long[]{A001});
        String hasData = "当前要删除的维度成员存在数据，不能被删除。";
        assertEquals(hasData, error(() -> manager.checkDeleteMember(MODEL, ACCOUNT, null, new Long[]{A001})));
        // E01 is refused although the cell is on E0101, so data under a descendant blocks deleting
        // the parent.
        assertEquals(hasData, error(() -> manager.checkDeleteMember(MODEL, ENTITY, null, new Long[]{E01})));
        // A003 and E0102 hold no data, so both pass.
        manager.checkDeleteMember(MODEL, ACCOUNT, null, new Long[]{A003});
        manager.checkDeleteMember(MODEL, ENTITY, null, new Long[]{E0102});
        // An empty id array gets the same rejection as a zero id.
        assertEquals("维度成员id不能为空或者为零。", error(() -> manager.checkDeleteMember(MODEL, ACCOUNT, null, new Long[0])));
        manager.deleteMember(MODEL, ACCOUNT, null, new Long[]{A003});
    }

    /** E0102 has data only in dataset 22, the model's second dataset with Entity. */
    @Test
    void memberWithDataInSecondDatasetOnlyCannotBeDeleted() {
        List<IKDCell> cells = new ArrayList<>();
        // Dataset 22 has ten dimensions, one of them with member PJ_NONE; the cell is saved
        // through business model 32.
        cells.add(KDCell.of(new String[]{"E0102", "A101", "FY2024.M01", "V1", "Budget", "EntityInput", "CNY", "PJ_NONE",
                "CurrentPeriod", "Money"}, new BigDecimal("5")));
        new OlapServiceCaller().save(KDOlapRequestUtils.of(MODEL, 32L, 22L, cells));
        assertEquals("当前要删除的维度成员存在数据，不能被删除。",
                error(() -> manager.checkDeleteMember(MODEL, ENTITY, null, new Long[]{E0102})));
        // Accounts A00 (dataset 21, no data) and A10 (dataset 22): A101 has data
        assertEquals("当前要删除的维度成员存在数据，不能被删除。",
                error(() -> manager.checkDeleteMember(MODEL, ACCOUNT, null, new Long[]{1007L, 1031L})));
    }

    /** Entities with data in version V1 of dataset 21, without the ignored accounts or within the filtered ones. */
    @Test
    void filterMemberIdHonoursIgnoredMembersAndFilters() {
        saveCell();
        List<IKDCell> cells = new ArrayList<>();
        cells.add(KDCell.of(new String[]{"E0102", "A002", "FY2024.M01", "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod",
                "Money"}, new BigDecimal("5")));
        new OlapServiceCaller().save(KDOlapRequestUtils.of(MODEL, 31L, DATASET, cells));
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(MODEL);
        Dimension entity = cache.getDimension("Entity"), account = cache.getDimension("Account");
        Set<Long> v1 = Collections.singleton(1014L);
        // Both calls use the same stored cells. Ignoring account 1005 leaves member 1000 and drops
        // E0102, and filtering to account 1005 keeps only E0102.
        assertEquals(Collections.singleton(1000L), OlapTableUtils.filterMemberId(MODEL, DATASET, entity,
                new HashSet<>(Arrays.asList(1000L, E0102)), v1, account, Collections.singleton(1005L)));
        assertEquals(Collections.singleton(E0102), OlapTableUtils.getFilterMemberId(MODEL, DATASET, entity, v1, null, null,
                Collections.singletonMap(account, Collections.singleton(1005L)), false));
    }

    @Test
    void viewChecksAndDeleteDropTheViewTables() {
        manager.checkView(MODEL, ACCOUNT, 41L);
        manager.checkDeleteView(MODEL, ACCOUNT, 41L);
        assertEquals("视图id不能为空或者为零。", error(() -> manager.checkView(MODEL, ACCOUNT, 0L)));
        assertEquals("维度id不能为空或者为零。", error(() -> manager.checkDeleteView(MODEL, null, 41L)));

        // The two tables named after view 41 are created first, so deleteView has tables to drop;
        // both are checked for afterwards.
        DB.execute(BgBaseConstant.epm, "create table t_eb_d41acc (fid bigint)");
        DB.execute(BgBaseConstant.epm, "create table t_eb_c41acc (fid bigint)");
        manager.deleteView(MODEL, ACCOUNT, 41L);
        assertFalse(SqlBatchUtils.hasTable("t_eb_d41acc"));
        assertFalse(SqlBatchUtils.hasTable("t_eb_c41acc"));
    }
}
