/*
 * Runs the plugin under each Side against a local MariaDB and judges the connection pool only by
 * the log lines the host prints. A reload must shut the pool down and connect again, and a stop
 * must shut it down without the proxy's own shutdown line. A wrong password must be logged while
 * the plugin still enables. When nothing listens on port 3306 the test is skipped rather than
 * failed.
 */
package me.meltalia.beasttokens;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import me.meltalia.beasttokens.Host.Side;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Job 13: the pool against MariaDB (127.0.0.1:3306, set up by .ci/run with the bundled credentials). */
class MySqlTest {

    @ParameterizedTest
    @EnumSource(Side.class)
    void poolOpensAtStartAndReloadClosesAtStop(Side side) throws Exception {
        assumeTrue(Host.isOpen(3306), "MariaDB is not running on 127.0.0.1:3306");
        try (Host host = new Host(side)) {
            host.set("Options.MySQL.Enabled", true);
            host.start();
            host.await("Connected to MySQL", 5);
            host.send("btp reload");
            host.await("Database - HikariPool - Shutdown initiated...", 20);
            host.await("Database - HikariPool - Shutdown completed.", 20);
            host.await("Connected to MySQL", 30);
            host.stop();
            host.await("Database - HikariPool - Shutdown initiated...", 5);
            host.await("Database - HikariPool - Shutdown completed.", 5);
            assertFalse(host.output().contains("BeastTokensProxy - Shutdown"), host.output());

            // This is set on the same stopped Host, so it takes effect only at the second start.
            host.set("Options.MySQL.Password", "wrong");
            host.start();
            host.await("Could not connect to MySQL", 5);
            host.await("BeastTokensProxy Enabled", 5);
        }
    }
}
