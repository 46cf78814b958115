/*
 * Drives the proxy's sync listener under each Side through Host's Peer sockets. Peers name
 * themselves or send ConnectAddress, and the test checks that lines from one server reach the
 * others and that requests get replies carrying their ids. It also checks that a newer connection
 * under the same name replaces the older one. Further cases cover a busy sync port, the join
 * announcement, and the SocketTest main run as its own process.
 */
package me.meltalia.beasttokens;

import static me.meltalia.beasttokens.Host.b64;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.meltalia.beasttokens.Host.Peer;
import me.meltalia.beasttokens.Host.Side;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Jobs 3 (ProxySync lines), 4 (player join) and 14 (the SocketTest mains). */
class ProxySyncTest {

    @ParameterizedTest
    @EnumSource(Side.class)
    void syncLinesAreAnsweredAndRouted(Side side) throws Exception {
        // north and south share one port, so only the host can tell them apart, while east alone
        // has the other port, so its port is enough; the ConnectAddress checks below rely on this.
        int shared = Host.freePort();
        int single = Host.freePort();
        try (Host host = new Host(side)) {
            host.servers.addAll(List.of("north=10.9.9.1:" + shared, "south=10.9.9.2:" + shared, "east=10.9.9.3:" + single));
            host.start();
            Peer lobby = host.peer();
            lobby.send("ConnectAddress;" + b64("127.0.0.1") + ";" + host.lobby);
            lobby.await("connected;lobby", 15);
            Peer survival = host.peer().connect("survival");
            lobby.await("ALIVE", 7);

            host.send("join Steve lobby");
            host.await("[host] Steve joined", 10);
            String uuid = Host.uuid("Steve").toString();
            survival.send("update;Tokens;" + uuid);
            lobby.await("update;Tokens;" + uuid, 10);
            // Lines are relayed as sent: a shopfilesync naming lobby reaches lobby, one naming ALL
            // reaches survival, and a stocklimitupdate is passed on as well.
            survival.send("shopfilesync;lobby;a;b;c");
            lobby.await("shopfilesync;lobby;a;b;c", 10);
            lobby.send("shopfilesync;ALL;d;e;f");
            survival.await("shopfilesync;ALL;d;e;f", 10);
            lobby.send("stocklimitupdate;shop;1");
            survival.await("stocklimitupdate;shop;1", 10);
            // The reply echoes request id 7. Since await matches a line by part of it (see
            // WebPanelTest), any names after lobby's are not checked.
            survival.send("serverlistrequest;7");
            survival.await("serverlistresponse;7;" + b64("lobby"), 10);
            lobby.send("proxywebinterfacerequest;9");
            lobby.await("proxywebinterface;9;false;", 10);

            // ConnectAddress: the one host and port among servers sharing a port, a unique port, none
            host.peer().send("ConnectAddress;" + b64("10.9.9.2") + ";" + shared);
            host.await("south connected to Proxy", 15);
            host.peer().send("ConnectAddress;" + b64("10.0.0.99") + ";" + single);
            host.await("east connected to Proxy", 15);
            Peer stray = host.peer();
            // Here the host matches no server and the port is not unique, so the proxy must answer
            // connectfailed instead of naming a server.
            stray.send("ConnectAddress;" + b64("10.0.0.99") + ";" + shared);
            stray.await("connectfailed;address_unresolved", 15);

            // A second connection under the name lobby must make the proxy close the first one.
            host.peer().connect("lobby");
            lobby.awaitClosed(10);
            // The connection is closed from the peer side; the proxy must log the old connection
            // as closed and then accept survival anew.
            survival.close();
            host.await("Old sync closed", 40);
            // The same server back after its old connection failed
            host.peer().connect("survival").await("ALIVE", 7);
        }
    }

    @ParameterizedTest
    @EnumSource(Side.class)
    void busySyncPortIsLogged(Side side) throws Exception {
        try (Host host = new Host(side); ServerSocket busy = new ServerSocket(host.syncPort, 50, InetAddress.getByName("127.0.0.1"))) {
            host.start();
            host.await("java.net.BindException", 20);
        }
    }

    @ParameterizedTest
    @EnumSource(Side.class)
    void joinIsAnnouncedToServers(Side side) throws Exception {
        try (Host host = new Host(side)) {
            host.start();
            Peer lobby = host.peer().connect("lobby");
            String uuid = Host.uuid("Steve").toString();
            host.send("join Steve lobby");
            host.await("[host] Steve joined lobby as " + uuid, 10);
            // The UserMap line to the server is expected only for Side.B.
            if (side == Side.B) {
                lobby.await("UserMap;Steve;" + uuid, 10);
            }
        }
    }

    @ParameterizedTest
    @EnumSource(Side.class)
    void socketTestMainConnects(Side side) throws Exception {
        try (Host host = new Host(side)) {
            // The port is fixed rather than free, because the SocketTest main is started with no
            // arguments.
            host.set("Options.ProxySync.Port", 5026);
            host.start();
            host.await("Socket listener enabled", 20);
            Process main = new ProcessBuilder(Host.JAVA, "-cp", Host.REPO.resolve("target/classes").toString(),
                    "me.meltalia.beasttokens." + side.dir + ".listener.SocketTest").redirectErrorStream(true).start();
            // readAllBytes returns only after the process closes its output, and stderr is merged
            // into it. The test passes if the process exits within 30 seconds and printed nothing
            // at all; the exit code itself is not checked.
            String out = new String(main.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(main.waitFor(30, TimeUnit.SECONDS) && out.isBlank(), out);
            host.await("sky2 connected to Proxy", 15);
        }
    }
}
