/*
 * Links one backend server's line-based socket to the proxy. Each instance owns one accepted
 * socket, reads semicolon-separated commands on a one-second scheduled task, and answers on its
 * own writer or relays lines into other instances' writers. A server becomes reachable only after
 * a Connect or ConnectAddress line stores its lowercase name as the key in the shared handler map
 * held by the connection object. Until then serverName stays null and broadcasts skip it. A second
 * task writes ALIVE every five seconds; a failed write is noticed on the next read tick, which
 * closes the streams and drops this instance from the map.
 */
package me.meltalia.beasttokens.velocity.listener;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.ScheduledTask;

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

import me.meltalia.beasttokens.velocity.BeastTokensVelocity;

import static me.meltalia.beasttokens.velocity.utils.ServerUtils.debug;

public class Handeler {
    /**
     * in, out and socket are package-visible because other instances write into out when relaying,
     * registerConnection closes them when a name is re-registered, and VelocityConnection closes
     * socket on shutdown.
     */
    BufferedReader in;
    PrintWriter out;
    Socket socket;
    BeastTokensVelocity pl;
    @Getter
    private String serverName;
    public ScheduledTask task;
    private ScheduledTask aliveSignalTask;
    /**
     * Volatile because shutdown() sets it on another thread while the scheduled tasks read it;
     * once set, teardown errors are no longer printed.
     */
    private volatile boolean shuttingDown;

    /**
     * Both tasks start at once, before any name is known; the map holds this instance only after a
     * Connect or ConnectAddress line has been read.
     */
    public Handeler(BeastTokensVelocity pl, Socket socket) throws IOException {
        this.pl = pl;
        this.socket = socket;
        this.in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        this.out = new PrintWriter(socket.getOutputStream(), true);
        runSocket();
        sendAliveSignal();

    }

    public void runSocket() {
        // Runs every second on the proxy scheduler. Each run drains the lines waiting and returns,
        // and any IOException in a run ends this connection through the cleanup in the catch
        // block.
        task = pl.getProxy().getScheduler().buildTask(pl, () -> {
            try {
                //Cancels Task if socket is closed
                if (socket.isClosed()) {
                    // Stops polling once the socket has been closed elsewhere, such as by the
                    // proxy shutdown.
                    task.cancel();
                    debug("DEBUG: Client closed connection!");
                    return;
                }
                // A write that failed (ALIVE to a peer that has gone) means the peer closed.
                if (out.checkError()) {
                    throw new IOException("ProxySync peer closed the connection");
                }
                // ready() is true only while input can be read, so the loop consumes every queued
                // line and lets the tick end when none is waiting.
                while (in.ready()) {
                    debug("DEBUG: Reading data input from Client!");
                    String dataString = in.readLine();
                    // String.split drops trailing empty fields, so "Connect;" yields a single
                    // element and fails the length check below.
                    String[] args = dataString.split(";");

                    if (args[0].equalsIgnoreCase("Connect")) {
                        // A blank or missing name is dropped silently and no reply is sent.
                        if (args.length >= 2 && args[1] != null && !args[1].trim().isEmpty()) {
                            registerConnection(args[1], "configured server name");
                        }
                        continue;
                    }

                    if (args[0].equalsIgnoreCase("ConnectAddress")) {
                        handleAddressConnect(args);
                        continue;
                    }

                    if (args[0].equalsIgnoreCase("update")) {
                        if (args.length < 2) {
                            continue;
                        }
                        // Example: "update;Gems;<uuid>" gives uuidIndex 2 and currency Gems, while
                        // "update;<uuid>" gives uuidIndex 1 and the default Tokens. A UUID that
                        // does not parse drops the line.
                        int uuidIndex = args.length >= 3 ? 2 : 1;
                        String currencyId = args.length >= 3 ? args[1] : "Tokens";
                        UUID uuid;
                        try {
                            uuid = UUID.fromString(args[uuidIndex]);
                        } catch (IllegalArgumentException exception) {
                            continue;
                        }
                        debug("DEBUG: Player UUID: " + uuid);
                        // Only players online on this proxy and currently on a backend server are
                        // handled; lines for anyone else are dropped.
                        if (!pl.getProxy().getPlayer(uuid).isPresent()) {
                            continue;
                        }
                        Player p = pl.getProxy().getPlayer(uuid).get();
                        if (p == null) {
                            continue;
                        }
                        if (!p.getCurrentServer().isPresent()) {
                            continue;
                        }
                        debug("DEBUG Current Player Server: " + p.getCurrentServer().get().getServerInfo().getName());
                        // Map keys are lowercase names from normalizeServerName, so the player's
                        // server name is lowercased to match.
                        Handeler handeler = pl.getVelocityConnection().getHandlers().get(p.getCurrentServer().get().getServerInfo().getName().toLowerCase());

                        if (handeler == null) {
                            continue;
                        }
                        if (handeler.getServerName() == null) {
                            continue;
                        }
                        // When the player is on the server that sent the update, nothing is
                        // relayed; otherwise the unchanged line goes only to the server the player
                        // is on.
                        if (handeler.getServerName().equalsIgnoreCase(serverName)) {
                            continue;
                        }
                        handeler.out.println(dataString);
                        handeler.out.flush();
                        pl.getUtils().sendMessage(pl.getProxy().getConsoleCommandSource(), "%prefix% &e" + handeler.serverName + " update " + currencyId + " balance for " + uuid);
                    }
                    if (args[0].equalsIgnoreCase("shopfilesync")) {
                        // Only the target in args[1] is read here and the whole line is relayed
                        // unchanged; lines with fewer than five fields are dropped.
                        if (args.length < 5) {
                            continue;
                        }
                        String targetServer = args[1];
                        int sent = 0;
                        // "ALL" in any case, or "*", relays to every registered instance other
                        // than this one or one sharing its name; any other value is looked up as a
                        // single server name.
                        if (targetServer.equalsIgnoreCase("ALL") || targetServer.equals("*")) {
                            for (Handeler handeler : pl.getVelocityConnection().getHandlers().values()) {
                                if (handeler == null || handeler == this || handeler.getServerName() == null) {
                                    continue;
                                }
                                if (serverName != null && handeler.getServerName().equalsIgnoreCase(serverName)) {
                                    continue;
                                }
                                handeler.out.println(dataString);
                                handeler.out.flush();
                                sent++;
                            }
                        } else {
                            // An unknown or unregistered target leaves sent at 0, which the
                            // console message reports.
                            Handeler handeler = pl.getVelocityConnection().getHandlers().get(targetServer.toLowerCase());
                            if (handeler != null && handeler != this && handeler.getServerName() != null) {
                                handeler.out.println(dataString);
                                handeler.out.flush();
                                sent = 1;
                            }
                        }
                        pl.getUtils().sendMessage(pl.getProxy().getConsoleCommandSource(), "%prefix% &eForwarded shop file sync from " + serverName + " to " + targetServer + " (" + sent + " recipient" + (sent == 1 ? "" : "s") + ")");
                        continue;
                    }

                    if (args[0].equalsIgnoreCase("serverlistrequest")) {
                        if (args.length < 2) {
                            continue;
                        }
                        // The reply goes back only on this socket, tagged with the caller's
                        // request id.
                        sendServerList(args[1]);
                        continue;
                    }

                    if (args[0].equalsIgnoreCase("proxywebinterfacerequest")) {
                        if (args.length < 2) {
                            continue;
                        }
                        sendProxyWebInterfaceUrl(args[1]);
                        continue;
                    }

                    if (args[0].equalsIgnoreCase("webinterface")) {
                        if (args.length < 3) {
                            continue;
                        }
                        handleWebInterfaceAnnouncement(args);
                        continue;
                    }

                    if (args[0].equalsIgnoreCase("currencyregistry")) {
                        if (args.length < 3) {
                            continue;
                        }
                        handleCurrencyRegistryAnnouncement(args);
                        continue;
                    }

                    if (args[0].equalsIgnoreCase("proxyadminbalance")) {
                        // All fields go to the plugin as received; no length check is made here.
                        pl.handleProxyAdminBalanceResponse(args);
                        continue;
                    }

                    // Both shop update kinds are broadcast unchanged to every other registered
                    // server, with the same exclusions as shopfilesync with ALL.
                    if (args[0].equalsIgnoreCase("stocklimitupdate") || args[0].equalsIgnoreCase("rotatingshopupdate")) {
                        for (Handeler handeler : pl.getVelocityConnection().getHandlers().values()) {
                            if (handeler == null || handeler == this || handeler.getServerName() == null) {
                                continue;
                            }
                            if (serverName != null && handeler.getServerName().equalsIgnoreCase(serverName)) {
                                continue;
                            }
                            handeler.out.println(dataString);
                            handeler.out.flush();
                        }
                        pl.getUtils().sendMessage(pl.getProxy().getConsoleCommandSource(),
                                "%prefix% &eBroadcasted shop data update from " + serverName);
                        continue;
                    }


                }
            } catch (IOException e) {
                // Errors are printed only when the connection was not closed on purpose; during
                // shutdown or after a socket close they are expected.
                if (!shuttingDown && !socket.isClosed()) {
                    e.printStackTrace();
                }
                try {
                    debug("DEBUG: Error x1!");
                    // Closing a socket's input stream also closes the socket, so the ALIVE task
                    // sees it closed on its next run and cancels itself.
                    if (in != null)
                        in.close();
                } catch (IOException ex) {
                    if (!shuttingDown) {
                        ex.printStackTrace();
                    }
                    debug("DEBUG: Error x2!");
                }
                if (out != null)
                    out.close();
                if (task != null)
                    task.cancel();
                // Removes this instance by value. This does nothing when no name was ever
                // registered, and it leaves alone a newer instance that has taken over the same
                // name.
                pl.getVelocityConnection().getHandlers().values().remove(this);
                unregisterWebInterface();
                if (!shuttingDown) {
                    pl.getUtils().sendMessage(pl.getProxy().getConsoleCommandSource(), "%prefix% &cOld sync closed:" + serverName);
                }
            }
        }).repeat(1L, TimeUnit.SECONDS).schedule();
    }

    /**
     * Names are stripped of semicolons, trimmed and lowercased; an empty result rejects the
     * connection with no reply and leaves serverName unchanged. On success, any earlier instance
     * under that name is torn down and replaced, and the peer gets "connected;<name>".
     */
    private void registerConnection(String resolvedServerName, String source) throws IOException {
        String normalizedServerName = normalizeServerName(resolvedServerName);
        if (normalizedServerName == null) {
            pl.getUtils().sendMessage(pl.getProxy().getConsoleCommandSource(), "%prefix% &cProxySync rejected a connection with an empty server name.");
            return;
        }
        serverName = normalizedServerName;
        debug("DEBUG: Making connection with: " + serverName + " from " + source);
        debug("Servers:" + pl.getVelocityConnection().getHandlers().keySet());
        if (pl.getVelocityConnection().getHandlers().containsKey(serverName)) {
            Handeler handeler = pl.getVelocityConnection().getHandlers().get(serverName);
            // The old instance's output is shut down first so its peer sees end of stream; then
            // its streams, task and socket are closed before this instance takes the key.
            if (!handeler.socket.isClosed()) {
                handeler.socket.shutdownOutput();
            }
            handeler.in.close();
            handeler.out.close();
            handeler.task.cancel();
            debug("Status: " + handeler.task.status());
            if (!handeler.socket.isClosed()) {
                handeler.socket.close();
            }
            debug("DEBUG: removing old connection for " + serverName);
            pl.getVelocityConnection().getHandlers().put(serverName, this);
        } else {
            pl.getVelocityConnection().getHandlers().put(serverName, this);
        }
        // The confirmation carries the normalized name, which may differ in case from what the
        // peer sent.
        out.println("connected;" + serverName);
        out.flush();
        debug("DEBUG: Connection with: " + serverName);
        debug("DEBUG: All Server: " + pl.getVelocityConnection().getHandlers().keySet());
        pl.getUtils().sendMessage(pl.getProxy().getConsoleCommandSource(), "%prefix% &2" + serverName + " connected to Proxy");
    }

    private void handleAddressConnect(String[] args) throws IOException {
        // Expects "ConnectAddress;<Base64 host>;<port>"; lines with fewer than three fields are
        // ignored without a reply.
        if (args.length < 3) {
            return;
        }
        // Invalid Base64 decodes to an empty host, which matchesServerHost treats as no match,
        // leaving the socket's remote address and the port to decide.
        String announcedHost = decodeBase64(args[1]);
        int announcedPort;
        try {
            announcedPort = Integer.parseInt(args[2]);
        } catch (NumberFormatException exception) {
            pl.getUtils().sendMessage(pl.getProxy().getConsoleCommandSource(),
                    "%prefix% &cProxySync rejected address connection with invalid port: " + args[2]);
            return;
        }
        String resolvedServerName = resolveServerNameByAddress(announcedHost, announcedPort);
        if (resolvedServerName == null) {
            String displayHost = announcedHost == null || announcedHost.trim().isEmpty() ? "(blank ip)" : announcedHost;
            warnAddressResolutionFailed(displayHost, announcedPort);
            // Unlike an invalid port, an unmatched address is answered so the peer learns it was
            // not registered.
            out.println("connectfailed;address_unresolved");
            out.flush();
            return;
        }
        registerConnection(resolvedServerName, "address " + announcedHost + ":" + announcedPort);
    }

    private void warnAddressResolutionFailed(String displayHost, int announcedPort) {
        pl.getUtils().sendMessage(pl.getProxy().getConsoleCommandSource(),
                "%prefix% &cProxySync failed to connect a Spigot server using automatic IP/port detection.");
        pl.getUtils().sendMessage(pl.getProxy().getConsoleCommandSource(),
                "%prefix% &cNo configured Velocity server matched: " + displayHost + ":" + announcedPort);
        pl.getUtils().sendMessage(pl.getProxy().getConsoleCommandSource(),
                "%prefix% &eFix: set Options.ProxySync.Server on that Spigot server to the exact server name from your Velocity config.");
    }

    /**
     * Only servers whose configured port equals the announced one are considered. A unique host
     * match wins, where the host is either the announced host or the socket's remote address;
     * failing that, a unique port match wins; otherwise the result is null. Example: two servers
     * on port 25566 at hosts a and b with announced host a gives the one on a. If neither host
     * matches, both remain only port matches and null is returned, while a single server on that
     * port is returned even when its host differs.
     */
    private String resolveServerNameByAddress(String announcedHost, int announcedPort) {
        List<String> hostMatches = new ArrayList<>();
        List<String> portMatches = new ArrayList<>();
        // Empty when the socket has no address, and an empty candidate never matches.
        String remoteHost = socket == null || socket.getInetAddress() == null ? "" : socket.getInetAddress().getHostAddress();
        for (RegisteredServer registeredServer : pl.getProxy().getAllServers()) {
            if (registeredServer == null) {
                continue;
            }
            ServerInfo serverInfo = registeredServer.getServerInfo();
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
     * Compares a normalized candidate with the configured host string, then with the resolved IP
     * when the address is resolved, and finally treats any two loopback forms as equal. An empty
     * candidate is always false.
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
        // An unresolved address has no IP, so only the loopback spellings of the two strings are
        // compared.
        return isLoopback(candidate) && isLoopback(configuredHost);
    }

    private String normalizeServerName(String value) {
        if (value == null) {
            return null;
        }
        // Example: " Lobby;1 " becomes "lobby1", and a value made only of semicolons and spaces
        // becomes null.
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
        // Only these four exact spellings count as loopback.
        return host.equals("localhost") || host.equals("127.0.0.1") || host.equals("0:0:0:0:0:0:0:1") || host.equals("::1");
    }

    public void sendAliveSignal() {
        // Runs every five seconds. A write to a peer that has gone sets the PrintWriter error
        // flag, which the read task turns into a disconnect.
        aliveSignalTask = pl.getProxy().getScheduler().buildTask(pl, () -> {
            if (shuttingDown || socket.isClosed()) {
                if (aliveSignalTask != null) {
                    aliveSignalTask.cancel();
                }
                return;
            }
            out.println("ALIVE");
            out.flush();
        }).repeat(5L, TimeUnit.SECONDS).schedule();
    }

    /**
     * Writes one raw line to this server's socket; a failure shows up only later, through
     * checkError in the read task.
     */
    public void sendLine(String data) {
        out.println(data);
        out.flush();
    }

    /**
     * Lists the other registered servers, excluding this one and any with the same name, without
     * duplicates and sorted ignoring case. The names are joined with newlines and Base64-encoded
     * as UTF-8 so the whole list fits in one field of a single line.
     */
    private void sendServerList(String requestId) {
        Set<String> servers = new LinkedHashSet<>();
        for (Handeler handeler : pl.getVelocityConnection().getHandlers().values()) {
            if (handeler == null || handeler == this || handeler.getServerName() == null) {
                continue;
            }
            if (serverName != null && handeler.getServerName().equalsIgnoreCase(serverName)) {
                continue;
            }
            servers.add(handeler.getServerName());
        }
        List<String> sorted = new ArrayList<>(servers);
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        String payload = Base64.getEncoder().encodeToString(String.join("\n", sorted).getBytes(StandardCharsets.UTF_8));
        out.println("serverlistresponse;" + requestId + ";" + payload);
        out.flush();
    }

    /**
     * The flag is true only while the service exists and reports running; otherwise an empty URL
     * is sent. The URL is Base64-encoded so it cannot split the line, and the request id has its
     * semicolons removed, with a blank id sent as "-".
     */
    private void sendProxyWebInterfaceUrl(String requestId) {
        boolean available = pl.getWebInterfaceProxyService() != null && pl.getWebInterfaceProxyService().isRunning();
        String url = available ? pl.getWebInterfaceProxyService().getAccessAddress() : "";
        String payload = Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8));
        out.println("proxywebinterface;" + safeRequestId(requestId) + ";" + available + ";" + payload);
        out.flush();
    }

    /**
     * Expects "webinterface;<server>;<Base64 url>" with an optional Base64 display name as a
     * fourth field. The name registered on this connection wins over the announced one, and a
     * blank or "unknown" display name falls back to that resolved name.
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
        String remoteAddress = socket == null || socket.getRemoteSocketAddress() == null ? "" : socket.getRemoteSocketAddress().toString();
        pl.getWebInterfaceProxyService().registerInstance(resolvedServer, url, displayName, remoteAddress);
    }

    /**
     * The registry field args[2] is passed to the service as received; only a positive count is
     * logged.
     */
    private void handleCurrencyRegistryAnnouncement(String[] args) {
        if (pl.getWebInterfaceProxyService() == null) {
            return;
        }
        String announcedServer = args[1];
        String resolvedServer = serverName == null || serverName.trim().isEmpty() ? announcedServer : serverName;
        int count = pl.getWebInterfaceProxyService().registerCurrencyRegistry(resolvedServer, args[2]);
        if (count > 0) {
            debug("Registered " + count + " currency definitions from " + resolvedServer + ".");
        }
    }

    /**
     * Malformed Base64 yields an empty string instead of an exception escaping the read loop.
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

    /**
     * Only a registered name can be removed, so before Connect this does nothing.
     */
    private void unregisterWebInterface() {
        if (pl.getWebInterfaceProxyService() != null && serverName != null) {
            pl.getWebInterfaceProxyService().unregisterInstance(serverName);
        }
    }

    /**
     * Silences further error output, removes the web entry and stops both tasks. It does not close
     * the socket; VelocityConnection.onShutdown does that right after calling this.
     */
    public void shutdown() {
        shuttingDown = true;
        unregisterWebInterface();
        if (aliveSignalTask != null)
            aliveSignalTask.cancel();
        if (task != null)
            task.cancel();
    }

}
