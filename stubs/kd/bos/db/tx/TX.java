/* Stand-in for the platform's transaction scopes (kd.bos.db.tx.TX): per-thread JDBC transactions on the H2 database of kd.bos.db.DB. */
package kd.bos.db.tx;

import kd.bos.db.DB;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Joins the thread's open transaction, or begins one. */
    public static TXHandle required() {
        TXHandle current = OPEN.get().peek();
        return current == null ? requiresNew() : push(new TXHandle(current.getConnection(), current));
    }

    /** Begins a transaction of its own. */
    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.newConnection();
            connection.setAutoCommit(false);
            return push(new TXHandle(connection, null));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection of the thread's innermost open transaction, or null. */
    public static Connection currentConnection() {
        TXHandle current = OPEN.get().peek();
        return current == null ? null : current.getConnection();
    }

    static void end(TXHandle handle) {
        OPEN.get().remove(handle);
    }

    private static TXHandle push(TXHandle handle) {
        OPEN.get().push(handle);
        return handle;
    }
}
