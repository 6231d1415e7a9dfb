/*
 * Builds a MariaDB JDBC URL from the host and database, and opens a fresh connection on every call
 * instead of keeping one. The execute and exists methods each open a connection, prepare the SQL
 * through prepare, run it, and then close the result set, the statement and the connection in that
 * order, even when the query throws. The constructor makes one trial connection only to set the
 * connected flag, and it prints any failure instead of throwing. Callers of getConnection and
 * prepare own what they receive and must close it.
 */
package mileRa;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens connections to one MySQL/MariaDB database on port 3306 of the given host.
 */
public class Storage {
    private String url;
    private String username;
    private String password;
    /**
     * Stays false if the constructor's trial connection failed, and nothing resets it later, so it
     * reflects only that first attempt.
     */
    private boolean connected;

    public Storage(String host, String username, String password, String database) {
        this.url = "jdbc:mariadb://" + host + ":3306/" + database;
        this.username = username;
        this.password = password;

        Connection sqlConnection = null;

        try {
            sqlConnection = getConnection();
            connected = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // This is reached whether or not getConnection succeeded, because closeSilently
            // ignores null.
            closeSilently(sqlConnection);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, username, password);
    }

    // The statement hands back the new row's id through getGeneratedKeys.
    public PreparedStatement prepare(String sql, Connection sqlConnection) throws SQLException {
        return sqlConnection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    }

    public void execute(String sql) throws SQLException {
        Connection sqlConnection = null;
        PreparedStatement preparedStatement = null;

        try {
            sqlConnection = getConnection();
            preparedStatement = prepare(sql, sqlConnection);
            preparedStatement.executeUpdate();
        } finally {
            // The statement is closed before its connection; an exception from executeUpdate still
            // propagates once both closes have run.
            closeSilently(preparedStatement);
            closeSilently(sqlConnection);
        }
    }

    /**
     * Returns true as soon as the query yields at least one row, and reads no further than the
     * first row.
     */
    public boolean exists(String sql) throws SQLException {
        Connection sqlConnection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;

        try {
            sqlConnection = getConnection();
            preparedStatement = prepare(sql, sqlConnection);
            resultSet = preparedStatement.executeQuery();
            return resultSet.next();
        } finally {
            closeSilently(resultSet);
            closeSilently(preparedStatement);
            closeSilently(sqlConnection);
        }
    }

    /**
     * Ignores null and swallows any exception from close, so cleanup in a finally block never
     * hides the error that was already being thrown.
     */
    public static void closeSilently(AutoCloseable closeable) {
        if(closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (Exception e) {
            // Nothing to do: the resource is no longer used.
        }
    }
}
