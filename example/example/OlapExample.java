/*
 * Drives OlapServiceCaller end to end with fixed ids: model 1, business model 31 and dataset 21.
 * cell and request must list the nine dimensions in the same order, because a cell's member
 * numbers are positional and the request's filters decide which saved cells each read returns. The
 * save has to run before the reads for them to see its cells.
 */
package example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import standin.Seed;

/**
 * Does the host platform's part: loads the seed, saves a few cells through OlapServiceCaller, reads them back
 * through query and get, and prints each cell's members and value.
 */
public class OlapExample {

    /**
     * The save passes all three ids, while requests built by request pass only MODEL and DATASET.
     */
    static final Long MODEL = 1L, BUS_MODEL = 31L, DATASET = 21L;

    public static void main(String[] args) {
        // Raising the root logger to WARNING keeps library INFO output out of the printed results.
        Logger.getLogger("").setLevel(Level.WARNING);
        Seed.load(args.length > 0 ? args[0] : "example/seed.json");
        OlapServiceCaller caller = new OlapServiceCaller();

        List<IKDCell> cells = new ArrayList<>();
        cells.add(cell("E0101", "A001", "FY2024.M01", "100"));
        cells.add(cell("E0102", "A001", "FY2024.M01", "50"));
        cells.add(cell("E0101", "A002", "FY2024.M01", "30"));
        // Every member of the three cells lies inside the filters that request sets, so both reads
        // below cover them.
        caller.save(KDOlapRequestUtils.of(MODEL, BUS_MODEL, DATASET, cells));
        System.out.println("saved " + cells.size() + " cells");

        // query adds E01 to the entity filter, while get filters on E0101 and E0102 only.
        print("query", caller.query(request("E01", "E0101", "E0102")));
        print("get", caller.get(request("E0101", "E0102")));
    }

    /** A cell on the dataset's dimensions: Entity, Account, BudgetPeriod, Version, DataType, AuditTrail, Currency, ChangeType, Metric. */
    static IKDCell cell(String entity, String account, String period, String value) {
        // The last six members equal the single-value filters set in request; a cell saved with
        // other values would fall outside both reads.
        return KDCell.of(new String[]{entity, account, period, "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod", "Money"},
                new BigDecimal(value));
    }

    static IKDOlapRequest request(String... entities) {
        SelectCommandInfo command = new SelectCommandInfo();
        command.addDims("Entity", "Account", "BudgetPeriod", "Version", "DataType", "AuditTrail", "Currency", "ChangeType", "Metric");
        command.addMeasures("FMONEY");
        // Entities vary per call, and every other filter is fixed.
        command.addFilter("Entity", entities);
        command.addFilter("Account", new String[]{"A00", "A001", "A002"});
        command.addFilter("BudgetPeriod", new String[]{"FY2024.M01"});
        command.addFilter("Version", new String[]{"V1"});
        command.addFilter("DataType", new String[]{"Budget"});
        command.addFilter("AuditTrail", new String[]{"EntityInput"});
        command.addFilter("Currency", new String[]{"CNY"});
        command.addFilter("ChangeType", new String[]{"CurrentPeriod"});
        command.addFilter("Metric", new String[]{"Money"});
        return KDOlapRequestUtils.of(MODEL, DATASET, command);
    }

    static void print(String title, List<IKDCell> cells) {
        System.out.println(title + ": " + cells.size() + " cells");
        for (IKDCell cell : cells) {
            System.out.println("  " + Arrays.toString(cell.getMeta().getNumber()) + " = " + cell.getValue().getDecimal());
        }
    }
}
