/*
 * Wraps a connection pool created from the plugin handle so callers can prepare, run and release
 * SQL statements. A statement from prepareStatement keeps its pooled connection open; update
 * executes it and then releases both, while after query the caller releases resources through the
 * closeConnection overloads. SQL errors are printed rather than thrown, so prepareStatement and
 * query return null on failure.
 */
package me.meltalia.beasttokens.proxy.sqllib;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import me.meltalia.beasttokens.proxy.BeastTokensProxyAPI;

public class SQLManager<T extends BeastTokensProxyAPI> {

    private T pl;
    private ConnectionPoolManager pool;

    public SQLManager(T pl) {
        this.pl = pl;
        pool = new ConnectionPoolManager(pl);
    }

    public void onDisable() {
        ConnectionPoolManager.filterHikariDataSourceLifecycleLogs();
        pl.getLogger().info("Database - HikariPool - Shutdown initiated...");
        pool.closePool();
        pl.getLogger().info("Database - HikariPool - Shutdown completed.");
    }

    /**
     * Returns null if no connection or statement can be made, and the connection is closed then.
     * Otherwise it stays open until the statement goes through update or is closed.
     */
    public PreparedStatement prepareStatement(String qry) {
        PreparedStatement st = null;
        Connection conn = null;
        try {
            conn = pool.getConnection();
            st = conn.prepareStatement(qry);
        } catch (SQLException e) {
            e.printStackTrace();
            // The connection is released here because no statement exists for the caller to hand
            // back; if getConnection itself threw, conn is still null.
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
                // The connection is read back from the statement so one call releases both, even
                // when executeUpdate failed.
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

    public ResultSet query(PreparedStatement statement) {
        ResultSet resultSet = null;
        try {
            resultSet = statement.executeQuery();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resultSet;
    }

}
