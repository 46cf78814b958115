/*
 * Builds a HikariCP pool from the Options.MySQL settings and hands out pooled JDBC connections.
 * The constructor builds the jdbc:mysql URL from Host, Port and Database and connects at once. It
 * logs either the address or the root cause of a failure, and on failure rethrows. Callers borrow
 * a connection with getConnection, release it together with its statement and result set through
 * close, and end the pool with closePool.
 */
package me.meltalia.beasttokens.proxy.sqllib;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.meltalia.beasttokens.proxy.BeastTokensProxyAPI;

/**
 * HikariCP pool for the MySQL settings under Options.MySQL. The pool connects when constructed, so
 * an unreachable database throws here and the plugin runs on without MySQL.
 */
public class ConnectionPoolManager {

    /**
     * Held so the level set on HikariCP's logger is not lost when the logger is collected.
     */
    private static Logger hikariDataSourceLogger;

    /**
     * Created once in the constructor; every borrowed connection comes from it, and closePool ends
     * it.
     */
    private final HikariDataSource dataSource;

    public ConnectionPoolManager(BeastTokensProxyAPI pl) {
        HikariConfig config = new HikariConfig();
        config.setPoolName("BeastTokensProxy");
        config.setDriverClassName("com.mysql.cj.jdbc.Driver");
        config.setJdbcUrl("jdbc:mysql://" + pl.getConfig().getString("Options.MySQL.Host", "127.0.0.1") + ":"
                + pl.getConfig().getInt("Options.MySQL.Port", 3306) + "/" + pl.getConfig().getString("Options.MySQL.Database", "beasttokens"));
        config.setUsername(pl.getConfig().getString("Options.MySQL.Username"));
        config.setPassword(pl.getConfig().getString("Options.MySQL.Password"));
        try {
            dataSource = new HikariDataSource(config);
        } catch (RuntimeException exception) {
            // HikariCP wraps the driver's failure, so the cause carries the useful message; when
            // there is no cause the exception itself is reported.
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            pl.getLogger().severe("Could not connect to MySQL: " + cause.getMessage());
            // Rethrown so no manager exists without a pool; dataSource is final and has no other
            // value to take.
            throw exception;
        }
        pl.getLogger().info("Connected to MySQL at " + config.getJdbcUrl());
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Closes whichever of the three is not null, the result first.
     */
    public void close(Connection conn, PreparedStatement ps, ResultSet res) {
        try {
            if (res != null) {
                res.close();
            }
            if (ps != null) {
                ps.close();
            }
            if (conn != null) {
                // Closed last, after the objects that depend on it; for a pooled connection this
                // hands it back to the pool.
                conn.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void closePool() {
        // The check lets closePool be called more than once without closing an already closed
        // pool.
        if (!dataSource.isClosed()) {
            dataSource.close();
        }
    }

    /**
     * Keeps HikariCP's own start and shutdown lines out of the log; SQLManager prints its own.
     */
    public static void filterHikariDataSourceLifecycleLogs() {
        hikariDataSourceLogger = Logger.getLogger(HikariDataSource.class.getName());
        // WARNING hides HikariCP's INFO lines while still letting its warnings and errors through.
        hikariDataSourceLogger.setLevel(Level.WARNING);
    }
}
