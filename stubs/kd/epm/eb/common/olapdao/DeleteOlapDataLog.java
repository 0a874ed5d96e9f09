/* Stand-in for the sibling module's deleted-data log (kd.epm.eb.common.olapdao.DeleteOlapDataLog): one backup table per
 * cube (model id) in the database of kd.bos.db.DB, for the values of cleared cells, kept for 60 days. */
package kd.epm.eb.common.olapdao;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

import java.sql.Timestamp;

public class DeleteOlapDataLog {
    private static final DeleteOlapDataLog INSTANCE = new DeleteOlapDataLog();
    private static final long KEEP_MILLIS = 60L * 24 * 3600 * 1000;

    public static DeleteOlapDataLog getInstance() {
        return INSTANCE;
    }

    /** Creates the cube's log table when missing; returns its name. */
    public String checkLogTable(Long cubeId) {
        String table = "t_eb_olapdatalog_" + cubeId;
        DB.execute(BgBaseConstant.epm, "create table if not exists " + table + " (fid bigint primary key,"
                + " fmodifytime timestamp, fmodifierid bigint, forgunitid bigint, faccountid bigint, fvalue decimal(23,8),"
                + " fdata varchar(2000))");
        return table;
    }

    /** Deletes the log rows older than 60 days. */
    public void deleteHistory(String table) {
        DB.execute(BgBaseConstant.epm, "delete from " + table + " where fmodifytime < ?",
                new Object[]{new Timestamp(System.currentTimeMillis() - KEEP_MILLIS)});
    }
}
