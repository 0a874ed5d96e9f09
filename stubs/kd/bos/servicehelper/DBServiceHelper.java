/* Stand-in for the platform's id service (kd.bos.servicehelper.DBServiceHelper): ids from the one counter of kd.bos.id.ID. */
package kd.bos.servicehelper;

import kd.bos.id.ID;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++)
            ids[i] = ID.genLongId();
        return ids;
    }

    public static String genStringId() {
        return Long.toString(ID.genLongId(), 36);
    }
}
