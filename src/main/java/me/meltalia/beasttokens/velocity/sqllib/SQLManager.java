/*
 * Wraps a ConnectionPoolManager for JDBC work: callers get a PreparedStatement from
 * prepareStatement, then either pass it to update, which runs it and returns its connection to the
 * pool, or to query, after which they close the ResultSet and statement through the
 * closeConnection overloads. onDisable shuts the pool down between two log lines.
 */
package me.meltalia.beasttokens.velocity.sqllib;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import me.meltalia.beasttokens.proxy.sqllib.ConnectionPoolManager;
import me.meltalia.beasttokens.velocity.BeastTokensVelocity;

public class SQLManager {

    private BeastTokensVelocity plugin;
    private ConnectionPoolManager pool;

    public SQLManager(BeastTokensVelocity plugin) {
        this.plugin = plugin;
        this.pool = new ConnectionPoolManager(plugin);
    }

    public void onDisable() {
        ConnectionPoolManager.filterHikariDataSourceLifecycleLogs();
        plugin.getLogger().info("Database - HikariPool - Shutdown initiated...");
        pool.closePool();
        plugin.getLogger().info("Database - HikariPool - Shutdown completed.");
    }

    /**
     * Returns null if preparing fails, with the connection handed back. Otherwise the pooled
     * connection stays checked out until update() or a close call passes it to the pool.
     */
    public PreparedStatement prepareStatement(String qry) {
        PreparedStatement st = null;
        Connection conn = null;
        try {
            conn = pool.getConnection();
            st = conn.prepareStatement(qry);
        } catch (SQLException e) {
            e.printStackTrace();
            // conn is still null here if getConnection threw, rather than prepareStatement.
            pool.close(conn, null, null);
        }
        return st;
    }

    public void update(PreparedStatement ps) {
        try {
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs whether or not the update succeeded, so the statement and its connection go
                // back to the pool even after a SQLException.
                pool.close(ps.getConnection(), ps, null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeConnection(Connection conn) {
        pool.close(conn, null, null);
    }

    public void closeConnection(PreparedStatement ps) {
        pool.close(null, ps, null);
    }

    public void closeConnection(ResultSet res) {
        pool.close(null, null, res);
    }

    /**
     * Returns null if execution fails; the statement is left open either way, so the caller still
     * has to close it.
     */
    public ResultSet query(PreparedStatement statement) {
        ResultSet rs = null;
        try {
            rs = statement.executeQuery();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rs;
    }

}
