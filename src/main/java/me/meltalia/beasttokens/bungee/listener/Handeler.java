/*
 * Serves one backend server's socket connection on the proxy, using a line protocol of
 * semicolon-separated fields. The constructor starts a five-second ALIVE heartbeat, and run
 * schedules a once-a-second poll that parses every buffered line and dispatches on its first
 * field. A Connect or ConnectAddress line resolves a lowercase server name and stores this handler
 * in the sync manager's shared handler map. Other handlers use that map to find it and relay
 * balance updates, shop syncs and broadcasts by writing to its out. Any IOException in the poll,
 * including a failed heartbeat write, cancels both tasks and removes the handler from the map.
 */
package me.meltalia.beasttokens.bungee.listener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import me.meltalia.beasttokens.bungee.BeastTokensBungee;
import me.meltalia.beasttokens.bungee.utils.BCServerUtils;
import me.meltalia.beasttokens.bungee.utils.Utils;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class Handeler implements Runnable {

    BufferedReader in;
    PrintWriter out;
    public Socket client;
    BeastTokensBungee pl;
    /**
     * Null until a Connect succeeds. Always lowercased with semicolons stripped, and equal to this
     * handler's key in the handler map. Relay loops skip handlers whose name is still null.
     */
    @Getter
    private String serverName;
    /**
     * Holds this so the anonymous Runnables can compare against and remove the enclosing handler.
     */
    private Handeler instance;
    private ScheduledTask task;
    private ScheduledTask aliveSignalTask;

    /**
     * The writer auto-flushes on println. The heartbeat starts here, so aliveSignalTask is already
     * set by the time the poll task may cancel it.
     */
    public Handeler(BeastTokensBungee pl, Socket client) throws IOException {

        this.pl = pl;
        this.client = client;
        this.in = new BufferedReader(new InputStreamReader(this.client.getInputStream()));
        this.out = new PrintWriter(client.getOutputStream(), true);
        instance = this;
        sendAliveSignal();

    }

    public void runSocket() {
        // Polls every second after a one-second delay. It reads only while in.ready() reports
        // buffered input, so an idle peer does not leave the scheduler thread waiting.
        this.task = this.pl.getProxy().getScheduler().schedule(this.pl, new Runnable() {
            @Override
            public void run() {
                try {

                    if (client.isClosed()) {
                        task.cancel();
                        aliveSignalTask.cancel();
                        BCServerUtils.debug("DEBUG: Client closed connection!");
                        return;
                    }
                    // A write that failed (ALIVE to a peer that has gone) means the peer closed.
                    if (out.checkError()) {
                        throw new IOException("ProxySync peer closed the connection");
                    }
                    while (in.ready()) {
                        BCServerUtils.debug("DEBUG: Reading data input from Client!");

                        String dataString = in.readLine();
                        BCServerUtils.debug("DEBUG: Client input loaded!");

                        BCServerUtils.debug(dataString);

                        // Fields are split on ';', so "update;Gems;<uuid>" gives
                        // ["update","Gems","<uuid>"]. The first field picks the branch
                        // case-insensitively, and lines matching no branch are dropped.
                        String[] args = dataString.split(";");
                        BCServerUtils.debug("DEBUG: Args " + args);
                        if (args[0].equalsIgnoreCase("Connect")) {
                            if (args.length >= 2 && !args[1].trim().isEmpty()) {
                                registerConnection(args[1], "configured server name");
                            }
                        } else if (args[0].equalsIgnoreCase("ConnectAddress")) {
                            handleAddressConnect(args);
                        } else if (args[0].equalsIgnoreCase("update")) {
                            if (args.length < 2) {
                                continue;
                            }
                            // Two forms are accepted: "update;<uuid>" uses index 1 and currency
                            // "Tokens", while "update;Gems;<uuid>" uses index 2 and currency
                            // "Gems". A bad UUID or an offline player drops the line.
                            int uuidIndex = args.length >= 3 ? 2 : 1;
                            String currencyId = args.length >= 3 ? args[1] : "Tokens";
                            UUID uuid;
                            try {
                                uuid = UUID.fromString(args[uuidIndex]);
                            } catch (IllegalArgumentException exception) {
                                continue;
                            }
                            ProxiedPlayer p = pl.getProxy().getPlayer(uuid);
                            if (p == null) {
                                continue;
                            }
                            // The relay goes only to the handler of the server the player is
                            // currently on, keyed by its lowercased name. It is skipped when that
                            // is the sender's own server, so an update never echoes back.
                            Handeler handelerNext = pl.getSyncManager().getHandlers().get(p.getServer().getInfo().getName().toLowerCase());
                            if (handelerNext == null || handelerNext.getServerName() == null || handelerNext.getServerName().equalsIgnoreCase(serverName)) {
                                continue;
                            }
                            // The original line is forwarded unchanged, so the receiver parses the
                            // same fields.
                            handelerNext.out.println(dataString);
                            handelerNext.out.flush();
                            pl.getUtils().sendMessage(pl.getProxy().getConsole(), "%prefix% &e" + handelerNext.serverName + " update " + currencyId + " balance for " + uuid);

                        } else if (args[0].equalsIgnoreCase("shopfilesync")) {
                            if (args.length < 5) {
                                continue;
                            }

                            String targetServer = args[1];
                            int sent = 0;
                            // "ALL" or "*" broadcasts to every other registered handler. Any other
                            // value is lowercased to match the map keys and reaches at most one
                            // handler, e.g. "shopfilesync;Lobby;..." looks up "lobby".
                            if (targetServer.equalsIgnoreCase("ALL") || targetServer.equals("*")) {
                                for (Handeler handelerNext : pl.getSyncManager().getHandlers().values()) {
                                    if (handelerNext == null || handelerNext == instance || handelerNext.getServerName() == null || serverName != null && handelerNext.getServerName().equalsIgnoreCase(serverName)) {
                                        continue;
                                    }
                                    handelerNext.out.println(dataString);
                                    handelerNext.out.flush();
                                    sent++;
                                }
                            } else {
                                Handeler handelerNext = pl.getSyncManager().getHandlers().get(targetServer.toLowerCase());
                                if (handelerNext != null && handelerNext != instance && handelerNext.getServerName() != null) {
                                    handelerNext.out.println(dataString);
                                    handelerNext.out.flush();
                                    sent++;
                                }
                            }
                            // For a named target, sent is 0 or 1. The suffix gives "1 recipient"
                            // but "0 recipients" or "3 recipients".
                            pl.getUtils().sendMessage(pl.getProxy().getConsole(), "%prefix% &eForwarded shop file sync from " + serverName + " to " + targetServer + " (" + sent + " recipient" + (sent == 1 ? "" : "s") + ")");

                        } else if (args[0].equalsIgnoreCase("serverlistrequest")) {
                            if (args.length < 2) {
                                continue;
                            }
                            sendServerList(args[1]);

                        } else if (args[0].equalsIgnoreCase("proxywebinterfacerequest")) {
                            if (args.length < 2) {
                                continue;
                            }
                            sendProxyWebInterfaceUrl(args[1]);

                        } else if (args[0].equalsIgnoreCase("webinterface")) {
                            if (args.length < 3) {
                                continue;
                            }
                            handleWebInterfaceAnnouncement(args);

                        } else if (args[0].equalsIgnoreCase("currencyregistry")) {
                            if (args.length < 3) {
                                continue;
                            }
                            handleCurrencyRegistryAnnouncement(args);

                        } else if (args[0].equalsIgnoreCase("proxyadminbalance")) {
                            // There is no length check here; the full args array goes to the
                            // plugin as received.
                            pl.handleProxyAdminBalanceResponse(args);

                        } else if (args[0].equalsIgnoreCase("stocklimitupdate") || args[0].equalsIgnoreCase("rotatingshopupdate")) {
                            // Stock and rotating-shop updates always go to every other registered
                            // server, using the same skip rules as the shopfilesync broadcast.
                            for (Handeler handelerNext : pl.getSyncManager().getHandlers().values()) {
                                if (handelerNext == null || handelerNext == instance || handelerNext.getServerName() == null || serverName != null && handelerNext.getServerName().equalsIgnoreCase(serverName)) {
                                    continue;
                                }
                                handelerNext.out.println(dataString);
                                handelerNext.out.flush();
                            }
                            pl.getUtils().sendMessage(pl.getProxy().getConsole(), "%prefix% &eBroadcasted shop data update from " + serverName);
                        }
                    }
                } catch (IOException e) {
                    // Cleanup runs for any read failure, whether from a closed reader or a failed
                    // write.
                    try {
                        BCServerUtils.debug("DEBUG: Error x1!");
                        in.close();
                    } catch (IOException exception) {
                        BCServerUtils.debug("DEBUG: Error x2!");
                    }
                    out.close();
                    task.cancel();
                    aliveSignalTask.cancel();
                    // Removal is by value, so if a newer handler already replaced this one's key,
                    // the newer mapping stays.
                    pl.getSyncManager().getHandlers().values().remove(instance);
                    unregisterWebInterface();
                    pl.getUtils().sendMessage(pl.getProxy().getConsole(), "%prefix% &cOld sync closed" + serverName);

                }

            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Shared by both connect forms. A name that normalizes to nothing is rejected without
     * registering.
     */
    private void registerConnection(String resolvedServerName, String source) throws IOException {
        String normalizedServerName = normalizeServerName(resolvedServerName);
        if (normalizedServerName == null) {
            pl.getUtils().sendMessage(pl.getProxy().getConsole(), "%prefix% &cProxySync rejected a connection with an empty server name.");
            return;
        }

        this.serverName = normalizedServerName;
        BCServerUtils.debug("DEBUG: Making connection with -> " + serverName + " from " + source);

        // Closing the old handler's reader makes its next in.ready() throw, so its own poll runs
        // the cleanup. By then the put below has replaced its map entry.
        if (pl.getSyncManager().getHandlers().containsKey(serverName)) {
            Handeler handeler = pl.getSyncManager().getHandlers().get(serverName);
            handeler.in.close();
            BCServerUtils.debug("DEBUG: removing old connection!");
        }

        pl.getSyncManager().getHandlers().put(serverName, instance);

        // The peer is told the resolved name, which can differ from what it announced because it
        // is lowercased or found by address.
        out.println("connected;" + serverName);
        out.flush();
        BCServerUtils.debug("DEBUG: Connection made!");

        pl.getUtils().sendMessage(pl.getProxy().getConsole(), "%prefix% &2" + serverName + " connected to Proxy");
    }

    /**
     * Expects "ConnectAddress;<Base64 host>;<port>". A host that fails to decode becomes blank, so
     * only port and socket-address matching can succeed.
     */
    private void handleAddressConnect(String[] args) throws IOException {
        if (args.length < 3) {
            return;
        }

        String announcedHost = decodeBase64(args[1]);
        int announcedPort;
        try {
            announcedPort = Integer.parseInt(args[2]);
        } catch (NumberFormatException exception) {
            pl.getUtils().sendMessage(pl.getProxy().getConsole(), "%prefix% &cProxySync rejected address connection with invalid port: " + args[2]);
            return;
        }

        String resolvedServerName = resolveServerNameByAddress(announcedHost, announcedPort);
        if (resolvedServerName == null) {
            String displayHost = announcedHost == null || announcedHost.trim().isEmpty() ? "(blank ip)" : announcedHost;
            warnAddressResolutionFailed(displayHost, announcedPort);
            // The peer is told resolution failed. The handler stays unregistered and keeps
            // reading, so a later Connect can still register it.
            out.println("connectfailed;address_unresolved");
            out.flush();
            return;
        }

        registerConnection(resolvedServerName, "address " + announcedHost + ":" + announcedPort);
    }

    private void warnAddressResolutionFailed(String displayHost, int announcedPort) {
        pl.getUtils().sendMessage(pl.getProxy().getConsole(), "%prefix% &cProxySync failed to connect a Spigot server using automatic IP/port detection.");
        pl.getUtils().sendMessage(pl.getProxy().getConsole(), "%prefix% &cNo configured Bungee server matched: " + displayHost + ":" + announcedPort);
        pl.getUtils().sendMessage(pl.getProxy().getConsole(), "%prefix% &eFix: set Options.ProxySync.Server on that Spigot server to the exact server name from your Bungee config.");
    }

    // Prefers a unique host+port match, otherwise falls back to a unique port match.
    private String resolveServerNameByAddress(String announcedHost, int announcedPort) {
        List<String> hostMatches = new ArrayList<>();
        List<String> portMatches = new ArrayList<>();
        // The socket's peer address is a second candidate, used when the announced host is blank
        // or differs from the configured one.
        String remoteHost = client == null || client.getInetAddress() == null ? "" : client.getInetAddress().getHostAddress();

        for (ServerInfo serverInfo : pl.getProxy().getServers().values()) {
            if (serverInfo == null || serverInfo.getAddress() == null) {
                continue;
            }

            InetSocketAddress address = serverInfo.getAddress();
            if (address.getPort() != announcedPort) {
                continue;
            }

            portMatches.add(serverInfo.getName());

            if (matchesServerHost(announcedHost, address) || matchesServerHost(remoteHost, address)) {
                hostMatches.add(serverInfo.getName());
            }
        }

        if (hostMatches.size() == 1) {
            return hostMatches.get(0);
        }

        if (portMatches.size() == 1) {
            return portMatches.get(0);
        }

        return null;
    }

    /**
     * Tries the configured host text, then its resolved IP, then treats any two loopback forms as
     * equal. So "localhost" matches a server configured at 127.0.0.1.
     */
    private boolean matchesServerHost(String candidateHost, InetSocketAddress serverAddress) {
        String candidate = normalizeHost(candidateHost);
        if (candidate.isEmpty()) {
            return false;
        }

        String configuredHost = normalizeHost(serverAddress.getHostString());
        if (candidate.equals(configuredHost)) {
            return true;
        }

        if (serverAddress.getAddress() != null) {
            String configuredAddress = normalizeHost(serverAddress.getAddress().getHostAddress());
            if (candidate.equals(configuredAddress)) {
                return true;
            }

            return isLoopback(candidate) && serverAddress.getAddress().isLoopbackAddress();
        }

        // When the configured address is unresolved, only the textual loopback check remains.
        return isLoopback(candidate) && isLoopback(configuredHost);
    }

    private String normalizeServerName(String value) {
        if (value == null) {
            return null;
        }

        // Semicolons are the field separator, so they are stripped; e.g. " Sky;2 " becomes "sky2".
        String normalized = value.replace(";", "").trim().toLowerCase();
        return normalized.isEmpty() ? null : normalized;
    }

    private String normalizeHost(String value) {
        if (value == null) {
            return "";
        }

        String normalized = value.trim().toLowerCase();
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }

        int slash = normalized.indexOf('/');
        if (slash >= 0 && slash + 1 < normalized.length()) {
            normalized = normalized.substring(slash + 1);
        }

        if (normalized.startsWith("[") && normalized.contains("]")) {
            normalized = normalized.substring(1, normalized.indexOf(']'));
        }

        return normalized;
    }

    private boolean isLoopback(String host) {
        return host.equals("localhost")
                || host.equals("127.0.0.1")
                || host.equals("0:0:0:0:0:0:0:1")
                || host.equals("::1");
    }

    /**
     * The first write comes after five seconds, then one every five. PrintWriter swallows write
     * errors, so a dead peer shows up only through out.checkError in the poll.
     */
    public void sendAliveSignal() {
        aliveSignalTask = pl.getProxy().getScheduler().schedule(pl, new Runnable() {
            @Override
            public void run() {
                out.println("ALIVE");
                out.flush();
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Sends "UserMap;<name>;<uuid>" to this handler's server; null players are ignored.
     */
    public void forwardUserMap(ProxiedPlayer p) {
        if (p == null) {
            return;
        }

        out.println("UserMap;" + p.getName() + ";" + p.getUniqueId());
        out.flush();
    }

    /**
     * Writes the line as given, so callers supply the full protocol line including its command
     * field.
     */
    public void sendLine(String data) {
        out.println(data);
        out.flush();
    }

    /**
     * Answers with the other registered servers, deduplicated and sorted case-insensitively. For
     * example, handlers "skyblock" and "lobby" give "lobby\nskyblock", which is Base64-encoded so
     * the newline-joined list stays on one protocol line.
     */
    private void sendServerList(String requestId) {
        Set<String> servers = new LinkedHashSet<>();
        for (Handeler handelerNext : pl.getSyncManager().getHandlers().values()) {
            if (handelerNext == null || handelerNext == instance || handelerNext.getServerName() == null || serverName != null && handelerNext.getServerName().equalsIgnoreCase(serverName)) {
                continue;
            }
            servers.add(handelerNext.getServerName());
        }

        List<String> sorted = new ArrayList<>(servers);
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        String payload = Base64.getEncoder().encodeToString(String.join("\n", sorted).getBytes(StandardCharsets.UTF_8));
        out.println("serverlistresponse;" + requestId + ";" + payload);
        out.flush();
    }

    private void sendProxyWebInterfaceUrl(String requestId) {
        // When the web service is absent or stopped, available is false and the URL is empty.
        boolean available = pl.getWebInterfaceProxyService() != null && pl.getWebInterfaceProxyService().isRunning();
        String url = available ? pl.getWebInterfaceProxyService().getAccessAddress() : "";
        String payload = Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8));
        // The reply is "proxywebinterface;<id>;<true|false>;<Base64 url>". The request id has
        // semicolons stripped, and blank ids become "-".
        out.println("proxywebinterface;" + safeRequestId(requestId) + ";" + available + ";" + payload);
        out.flush();
    }

    /**
     * Expects "webinterface;<server>;<Base64 url>[;<Base64 display name>]". The handler's own
     * resolved name wins over the announced one, and a blank or "unknown" display name falls back
     * to it.
     */
    private void handleWebInterfaceAnnouncement(String[] args) {
        if (pl.getWebInterfaceProxyService() == null) {
            return;
        }

        String announcedServer = args[1];
        String url = decodeBase64(args[2]);
        String displayName = args.length >= 4 ? decodeBase64(args[3]) : announcedServer;

        String resolvedServer = serverName == null || serverName.trim().isEmpty() ? announcedServer : serverName;
        if (displayName == null || displayName.trim().isEmpty() || displayName.equalsIgnoreCase("unknown")) {
            displayName = resolvedServer;
        }
        String remoteAddress = client == null || client.getRemoteSocketAddress() == null ? "" : client.getRemoteSocketAddress().toString();
        pl.getWebInterfaceProxyService().registerInstance(resolvedServer, url, displayName, remoteAddress);
    }

    /**
     * The payload in args[2] is passed on undecoded. The registered name again prefers the
     * handler's resolved name over the announced one.
     */
    private void handleCurrencyRegistryAnnouncement(String[] args) {
        if (pl.getWebInterfaceProxyService() == null) {
            return;
        }

        String announcedServer = args[1];
        String resolvedServer = serverName == null || serverName.trim().isEmpty() ? announcedServer : serverName;
        int count = pl.getWebInterfaceProxyService().registerCurrencyRegistry(resolvedServer, args[2]);
        if (count > 0) {
            BCServerUtils.debug("Registered " + count + " currency definitions from " + resolvedServer + ".");
        }
    }

    /**
     * Invalid Base64 yields an empty string instead of an exception, which callers treat as blank.
     */
    private String decodeBase64(String value) {
        try {
            return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            return "";
        }
    }

    private String safeRequestId(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "-";
        }
        return value.replace(";", "").trim();
    }

    private void unregisterWebInterface() {
        if (pl.getWebInterfaceProxyService() != null && serverName != null) {
            pl.getWebInterfaceProxyService().unregisterInstance(serverName);
        }
    }

    /**
     * Only schedules the poll and returns; reading happens on scheduler ticks.
     */
    @Override
    public void run() {
        runSocket();
    }

    /**
     * Cancels only the heartbeat and the web registration. The poll task keeps running until the
     * socket closes or a read fails.
     */
    public void shutdown() {
        aliveSignalTask.cancel();
        unregisterWebInterface();
    }

}
