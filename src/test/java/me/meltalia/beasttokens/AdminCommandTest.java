/*
 * Drives admin-command scenarios through the console of both proxy hosts, once per Side. Each test
 * starts a Host, types console lines with send and checks printed replies with await. Peer sockets
 * act as game servers and check the ProxySync lines the proxy sends them. Because send marks the
 * output first, each await only sees replies to the latest command. Some tests also read the
 * plugin's YAML files directly to check what was saved.
 */
package me.meltalia.beasttokens;

import static me.meltalia.beasttokens.Host.b64;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dejvokep.boostedyaml.YamlDocument;

import java.util.List;

import me.meltalia.beasttokens.Host.Peer;
import me.meltalia.beasttokens.Host.Side;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Jobs 6 (add/remove/set), 7 (balance), 8 (currencies), 10 (debug) and 12 (help, permission, tab, aliases). */
class AdminCommandTest {

    /**
     * Runs once with B and once with V.
     */
    @ParameterizedTest
    @EnumSource(Side.class)
    void balanceChangesAreSentOrRefused(Side side) throws Exception {
        // close kills the host JVM and deletes its folder even when an assertion fails.
        try (Host host = new Host(side)) {
            host.start();
            host.send("join Steve lobby");
            host.await("[host] Steve joined", 10);
            host.send("btp add Steve 5");
            // With no game server connected, a valid change is refused before anything is sent.
            host.await("No Bukkit server is connected to ProxySync.", 10);
            host.send("btp add Steve five");
            host.await("The amount must be a number.", 10);
            host.send("btp add Steve -5");
            host.await("You can't use negative amount.", 10);
            host.send("btp add Nobody 5");
            host.await("Player Nobody was not found", 10);
            // A fifth word that is not -s gives the usage text.
            host.send("btp add Steve 5 gems coins");
            host.await("Usage: /BTP <add|remove|set> <player> <amount>", 10);

            // Two servers connect, but the line is awaited on lobby, the server the player joined.
            host.peer().connect("survival");
            Peer lobby = host.peer().connect("lobby");
            String uuid = Host.uuid("Steve").toString();
            host.send("btp add Steve 5 gems -s");
            // Fields after the prefix: currency, uuid, name, amount and the silent flag, here true
            // because of -s.
            lobby.await("proxyadmin;add;gems;" + uuid + ";Steve;5.0;true;", 10);
            host.send("btp SET Steve 1");
            // The subcommand is matched ignoring case; no currency gives "default" and no -s gives
            // false.
            lobby.await("proxyadmin;set;default;" + uuid + ";Steve;1.0;false;", 10);
        }
    }

    @ParameterizedTest
    @EnumSource(Side.class)
    void balanceLookupShowsAnswerOrTimesOut(Side side) throws Exception {
        try (Host host = new Host(side)) {
            host.start();
            host.send("btp balance Nobody");
            host.await("Player Nobody was not found", 10);
            host.send("btp balance Steve gems extra");
            host.await("Usage: /BTP balance <player> [currency_id]", 10);
            Peer lobby = host.peer().connect("lobby");
            host.send("join Steve lobby");
            host.await("[host] Steve joined", 10);
            String uuid = Host.uuid("Steve").toString();
            host.send("btp balance Steve");
            String request = lobby.await("proxyadmin;balance;default;" + uuid + ";Steve;", 10);
            // Field 5 of the request is its id, echoed back so the proxy can match the answer.
            String requestId = request.split(";")[5];
            // Answer fields: request id, success flag, then Base64 currency name, uuid, Base64
            // player name, Base64 amount and Base64 message.
            lobby.send(String.join(";", "proxyadminbalance", requestId, "true", b64("Tokens"), uuid, b64("Steve"), b64("42"), b64("ok")));
            host.await("Steve has 42 Tokens", 10);
            host.send("btp balance Steve");
            // The second request gets no answer, so the proxy's timeout message is awaited; 25 s
            // leaves room for its wait.
            host.await("Balance lookup for Steve timed out", 25);
        }
    }

    @ParameterizedTest
    @EnumSource(Side.class)
    void currencyCommandsKeepCurrenciesYml(Side side) throws Exception {
        try (Host host = new Host(side)) {
            host.start();
            host.send("btp currency add gems gems_table Shiny Gems");
            host.await("Currency gems was registered in proxy config.", 10);
            host.send("btp currencies");
            // A currency added by command lists as MySql and Enabled.
            host.await("- gems (MySql, Enabled)", 10);
            host.send("btp currency info gems");
            host.await("Display: Shiny Gems", 10);
            // Read from the file itself, proving the command saved.
            assertEquals("gems_table", host.yaml("Currencies.yml").getString("Currencies.gems.Table"));
            host.send("btp currency add bad!id t");
            host.await("Currency id is invalid", 10);

            Peer lobby = host.peer().connect("lobby");
            // Payload is Base64 of one "id;display;table;type;enabled;default" line.
            lobby.send("currencyregistry;lobby;" + b64("coins;Coins;coins_t;MYSQL;true;true"));
            lobby.send("serverlistrequest;1");
            lobby.await("serverlistresponse;1;", 10); // the registry line before it is handled by now
            host.send("btp currency info coins");
            // Sources lists the server named in the registry message.
            host.await("Sources: [lobby]", 10);

            host.send("btp currency remove gems");
            host.await("Currency gems was removed from proxy config.", 10);
            YamlDocument currencies = host.yaml("Currencies.yml");
            // Removing gems leaves coins in the file.
            assertFalse(currencies.contains("Currencies.gems"));
            assertEquals("Coins", currencies.getString("Currencies.coins.DisplayName"));
        }
    }

    @ParameterizedTest
    @EnumSource(Side.class)
    void debugLogsSyncLinesWhileOn(Side side) throws Exception {
        try (Host host = new Host(side)) {
            host.start();
            Peer lobby = host.peer().connect("lobby");
            host.send("btp debug on");
            host.await("Proxy debug is enabled", 10);
            lobby.send("serverlistrequest;1");
            lobby.await("serverlistresponse;1;", 10);
            // While debug is on, every sync line the proxy reads is logged.
            host.await("[Debug] DEBUG: Reading data input from Client!", 10);
            host.send("btp debug test");
            host.await("[Debug] Debug test message", 10);

            host.send("btp debug off");
            host.await("Proxy debug is disabled", 10);
            lobby.send("serverlistrequest;2");
            lobby.await("serverlistresponse;2;", 10);
            // sinceMark only covers output after the last send, so a debug line here would come
            // from the second request.
            assertFalse(host.sinceMark().contains("[Debug]"), host.sinceMark());
            host.send("btp debug status");
            host.await("Proxy debug is disabled", 10);
        }
    }

    @ParameterizedTest
    @EnumSource(Side.class)
    void helpPermissionTabAndAliases(Side side) throws Exception {
        try (Host host = new Host(side)) {
            // Set before start so the host reads the alias; sending "coins" later shows the help.
            host.set("Options.ProxyCommand.Aliases", List.of("Coins"));
            YamlDocument messages = host.yaml("messages.yml");
            messages.set("ConfigVersion", 1);
            // The prefix mixes a hex code and a legacy code; the reply checked below must still
            // carry it.
            messages.set("Prefix", "&#ff0000[Red]&aGreen");
            messages.save();
            host.start();
            host.send("btp");
            host.await("/BTP add <player> <amount> [currency_id] [-s]", 10);
            host.await("/BTP reload", 10);

            host.send("join Bob lobby");
            host.await("[host] Bob joined", 10);
            host.send("join Ann lobby admin");
            host.await("[host] Ann joined", 10);
            host.send("as Bob btp currencies");
            // The player joined without "admin"; on B the refusal is printed to him.
            if (side == Side.B) {
                String refused = host.await("[Bob] ", 10);
                assertTrue(refused.contains("You don't have permission"), refused);
            }
            host.send("as Ann btp currencies");
            String list = host.await("[Ann] ", 10);
            assertTrue(list.contains("No proxy currencies are registered yet") && list.contains("&#ff0000[Red]&aGreen"), list);
            if (side == Side.V) { // Velocity runs no command whose hasPermission refuses the source
                assertFalse(host.output().contains("[Bob] "), host.output());
            }

            host.send("tab btp cur");
            // "cur" completes to both subcommands that start with it.
            host.await("suggestions: currency, currencies", 10);
            // The alias alone shows the same help as btp.
            host.send("coins");
            host.await("/BTP reload", 10);
        }
    }
}
