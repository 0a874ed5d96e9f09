/* Stand-in for the sibling module's SQL helpers (kd.epm.eb.common.utils.SqlBatchUtils): asks the platform database whether a table exists. */
package kd.epm.eb.common.utils;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

public final class SqlBatchUtils {
    private SqlBatchUtils() {
    }

    public static boolean hasTable(String tableName) {
        return DB.exitsTable(BgBaseConstant.epm, tableName);
    }
}
