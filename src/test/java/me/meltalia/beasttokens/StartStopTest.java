/*
 * Starts the plugin under each Side through Host and checks the files in its data folder: the
 * defaults written at first start and the migration of an older config.yml. It also checks what a
 * stop closes and saves, the usermap.csv round trip, and that a reload rebuilds the sync listener
 * from the edited config. Every file is read back only after the matching log line shows that the
 * plugin enabled or reloaded. hasEntry scans the jars under libs to show that HikariCP is kept
 * there in relocated form.
 */
package me.meltalia.beasttokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dejvokep.boostedyaml.YamlDocument;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import me.meltalia.beasttokens.Host.Peer;
import me.meltalia.beasttokens.Host.Side;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Jobs 1 (start, legacy migration), 2 (stop), 5 (usermap.csv) and 11 (reload). */
class StartStopTest {

    @ParameterizedTest
    @EnumSource(Side.class)
    void startWritesFilesAndLoadsRelocatedHikari(Side side) throws Exception {
        try (Host host = new Host(side)) {
            host.start();
            host.await("BeastTokensProxy Enabled", 5);
            YamlDocument config = host.yaml("config.yml");
            assertEquals("ocean", config.getString("Options.WebInterfaceProxy.Theme"));
            assertTrue(config.getStringList("Options.ProxyCommand.Aliases").contains("btp"));
            assertEquals("%prefix% &cThe amount must be a number.", host.yaml("messages.yml").getString("Player.NotNumber"));
            assertEquals(1, host.yaml("Currencies.yml").getInt("ConfigVersion"));
            // The class must sit under the plugin's own package rather than HikariCP's, in any jar
            // at any depth under libs.
            assertTrue(hasEntry(host.data.resolve("libs"), "me/meltalia/beasttokens/libs/hikari/HikariDataSource.class"),
                    "a relocated HikariCP jar is kept under libs");
        }
    }

    @ParameterizedTest
    @EnumSource(Side.class)
    void startMigratesLegacyKeys(Side side) throws Exception {
        try (Host host = new Host(side)) {
            int port = Host.freePort();
            // The config uses old keys that start must move: BungeeSync's Enabled, Ip and Port
            // become ProxySync's, Aliases.Proxy becomes ProxyCommand.Aliases,
            // WebInterfaceProxy.Bind becomes Ip, and the currency gems moves to Currencies.yml. A
            // free port is used so that, if the migrated Enabled false were ignored, an open port
            // would show it.
            Files.writeString(host.data.resolve("config.yml"), """
                    ConfigVersion: 1
                    Prefix: '&7[&4Beast&bTokens&7]'
                    Options:
                      BungeeSync: {Enabled: false, Ip: 127.0.0.1, Port: %d}
                      Aliases: {Proxy: [Tokens]}
                      MySQL: {Enabled: false, Table-name: tokens, Legacy-single-table: true}
                      WebInterfaceProxy:
                        Bind: localhost
                        Currencies:
                          gems: {DisplayName: Gems, Table: gems_t, Type: MYSQL, Enabled: true, Default: false}
                    """.formatted(port));
            Files.writeString(host.data.resolve("messages.yml"), "ConfigVersion: 1\nPrefix: '&7[&4Beast&bTokens&7]&e'\n");
            host.start();
            host.await("BeastTokensProxy Enabled", 5);

            YamlDocument config = host.yaml("config.yml");
            assertEquals(false, config.getBoolean("Options.ProxySync.Enabled"));
            assertEquals("127.0.0.1", config.getString("Options.ProxySync.Ip"));
            assertEquals(port, config.getInt("Options.ProxySync.Port"));
            assertEquals("localhost", config.getString("Options.WebInterfaceProxy.Ip"));
            assertTrue(config.getStringList("Options.ProxyCommand.Aliases").contains("Tokens"));
            // The prefix gets &6Proxy before its closing &7], so '&7[&4Beast&bTokens&7]' becomes
            // '&7[&4Beast&bTokens&6Proxy&7]', and in messages.yml the trailing &e stays after it.
            assertEquals("&7[&4Beast&bTokens&6Proxy&7]", config.getString("Prefix"));
            assertEquals("&7[&4Beast&bTokens&6Proxy&7]&e", host.yaml("messages.yml").getString("Prefix"));
            YamlDocument currencies = host.yaml("Currencies.yml");
            assertEquals("Gems", currencies.getString("Currencies.gems.DisplayName"));
            assertEquals("gems_t", currencies.getString("Currencies.gems.Table"));
            assertFalse(Host.isOpen(port), "ProxySync stays off");
            // Filtering to the keys still present and comparing with an empty list makes a failure
            // name exactly the legacy keys that were left.
            assertEquals(List.of(), Stream.of("Options.BungeeSync", "Options.Aliases", "Options.WebInterfaceProxy.Bind",
                    "Options.WebInterfaceProxy.Currencies", "Options.MySQL.Table-name", "Options.MySQL.Legacy-single-table")
                    .filter(config::contains).toList(), "legacy keys left in config.yml");
        }
    }

    @ParameterizedTest
    @EnumSource(Side.class)
    void stopClosesEverythingAndSavesUserMap(Side side) throws Exception {
        try (Host host = new Host(side)) {
            // The web panel is enabled so that the stop also has a web server to close.
            host.set("Options.WebInterfaceProxy.Enabled", true);
            host.start();
            assertTrue(Host.isOpen(host.webPort), "web panel runs");
            Peer lobby = host.peer().connect("lobby");
            host.send("join Steve lobby");
            host.await("[host] Steve joined", 10);
            Host.sleep(3000); // usermap.csv is read 1 s after start; it is not written before that
            host.stop();
            host.await("[host] stopped", 5);
            lobby.awaitClosed(5);
            // Each line holds the lowercased name, a comma and the UUID, for example steve
            // followed by Host.uuid("Steve").
            assertTrue(Files.readAllLines(host.data.resolve("usermap.csv")).contains("steve," + Host.uuid("Steve")));
        }
    }

    @ParameterizedTest
    @EnumSource(Side.class)
    void userMapIsReadAtStartAndSavedAtReload(Side side) throws Exception {
        try (Host host = new Host(side)) {
            Path csv = host.data.resolve("usermap.csv");
            // The file is seeded by hand, so the balance lookup below can only find steve's UUID
            // if the plugin read it at start.
            Files.writeString(csv, "steve," + Host.uuid("Steve") + "\n");
            host.start();
            Peer lobby = host.peer().connect("lobby");
            Host.sleep(3000); // read 1 s after start
            host.send("btp balance steve");
            lobby.await("proxyadmin;balance;default;" + Host.uuid("Steve") + ";steve;", 10);
            host.send("join Ann lobby");
            host.await("[host] Ann joined", 10);
            // The reload must write back both the seeded steve and ann, who joined during the run.
            host.send("btp reload");
            host.await("BeastTokensProxy reload completed.", 20);
            List<String> saved = Files.readAllLines(csv);
            assertTrue(saved.contains("ann," + Host.uuid("Ann")) && saved.contains("steve," + Host.uuid("Steve")), saved.toString());
        }
    }

    @ParameterizedTest
    @EnumSource(Side.class)
    void reloadRebuildsFromTheFiles(Side side) throws Exception {
        try (Host host = new Host(side)) {
            host.start();
            Peer old = host.peer().connect("lobby");
            int newPort = Host.freePort();
            // The config is changed on disk before the reload, so only a reload that rereads
            // config.yml moves the listener to newPort.
            host.set("Options.ProxySync.Port", newPort);
            host.send("btp reload");
            host.await("BeastTokensProxy reload completed.", 20);
            host.await("fully reloaded", 5);
            old.awaitClosed(10);
            // A connection on newPort must succeed while the old sync port is closed, which shows
            // the listener was rebuilt rather than kept.
            host.peer(newPort).connect("lobby");
            assertFalse(Host.isOpen(host.syncPort), "old listener closed");
        }
    }

    /**
     * Walks the folder at every depth and opens each .jar until one holds the entry. It returns
     * false when no jar does, including an empty folder, and Files.walk throws if the folder does
     * not exist.
     */
    private static boolean hasEntry(Path folder, String entry) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            // The cast turns the stream into an Iterable so that a plain loop can open each
            // JarFile and pass on its checked IOException, which a lambda could not throw.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".jar"))::iterator) {
                try (JarFile jar = new JarFile(file.toFile())) {
                    if (jar.getEntry(entry) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
