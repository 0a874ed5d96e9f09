/*
 * Stand-in for the platform's SQL access (kd.bos.db.DB): hands on to one in-memory H2 database (MSSQLServer mode)
 * over JDBC, for every route. Inside a kd.bos.db.tx.TX scope the statements run in its transaction.
 */
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class DB {
    private static final String URL = "jdbc:h2:mem:epm;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

    private DB() {
    }

    /** A new connection to the database (auto-commit). */
    public static Connection newConnection() throws SQLException {
        return DriverManager.getConnection(URL);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, ps -> {
            bind(ps, params);
            return ps.execute();
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, ps -> {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /** The rows of the query, column names as the database labels them. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(sql, ps -> {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                String[] columns = new String[meta.getColumnCount()];
                for (int i = 0; i < columns.length; i++)
                    columns[i] = meta.getColumnLabel(i + 1);
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++)
                        row[i] = rs.getObject(i + 1);
                    rows.add(row);
                }
                return DataSet.of(columns, rows);
            }
        });
    }

    /** Whether the table exists (any case of its name). */
    public static boolean exitsTable(DBRoute route, String tableName) {
        return run("select count(*) from information_schema.tables where lower(table_name) = ?", ps -> {
            ps.setString(1, tableName.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        });
    }

    private interface Work<T> {
        T apply(PreparedStatement ps) throws SQLException;
    }

    private static <T> T run(String sql, Work<T> work) {
        Connection tx = TX.currentConnection();
        try {
            Connection connection = tx != null ? tx : newConnection();
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                return work.apply(ps);
            } finally {
                if (tx == null)
                    connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date && !(p instanceof java.sql.Date) ? new Timestamp(((Date) p).getTime()) : p);
        }
    }
}
