/* Stand-in for the platform's transaction handle (kd.bos.db.tx.TXHandle): a JDBC transaction on the H2 database of kd.bos.db.DB. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private final TXHandle owner;
    private boolean rollback;

    /** A handle that owns connection (owner null) or joins owner's transaction. */
    TXHandle(Connection connection, TXHandle owner) {
        this.connection = connection;
        this.owner = owner;
    }

    Connection getConnection() {
        return connection;
    }

    public void markRollback() {
        rollback = true;
        if (owner != null)
            owner.markRollback();
    }

    /** Ends this handle: the owner commits, or rolls back when any joined handle was marked. */
    @Override
    public void close() {
        TX.end(this);
        if (owner != null)
            return;
        try {
            if (rollback)
                connection.rollback();
            else
                connection.commit();
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
