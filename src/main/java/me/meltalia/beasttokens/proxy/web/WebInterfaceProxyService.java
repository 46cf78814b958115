/*
 * Serves a login-protected admin page on the JDK HttpServer and keeps the proxy's currency
 * registry in the Currencies YAML document. Game servers feed it through registerInstance, whose
 * web panels live only in memory, and through registerCurrencyRegistry, whose Base64 currency
 * lines are written and saved. Admin commands use registerCurrency, removeRegisteredCurrency and
 * the snapshot methods. Every request passes through handle: a valid auto-login token or a correct
 * login form opens a session and redirects with its cookie. Otherwise the panel is shown only to a
 * cookie whose session has not expired. Server state and currency access share the instance lock,
 * and sessions and instances are concurrent maps read by request threads.
 */
package me.meltalia.beasttokens.proxy.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.dejvokep.boostedyaml.YamlDocument;
import dev.dejvokep.boostedyaml.block.implementation.Section;
import me.meltalia.beasttokens.proxy.BeastTokensProxyAPI;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Small admin web panel of the proxy, on the JDK HTTP server. It lists the web panels the game
 * servers announced and keeps the currency registry in Currencies.yml.
 */
public class WebInterfaceProxyService {

    /**
     * Prefix for every config route this service reads; for example CONFIG + "Port" is
     * Options.WebInterfaceProxy.Port.
     */
    private static final String CONFIG = "Options.WebInterfaceProxy.";
    /**
     * Name of the cookie that newSession sets and sessionId looks for.
     */
    private static final String COOKIE = "BTPSESSION";
    /** Colours per theme: background, panel, text, accent, border. */
    private static final Map<String, String[]> THEMES = Map.of(
            "ocean", new String[]{"#0b1e2d", "#12324a", "#e6f1f8", "#4fc3f7", "#1f4e6e"});
    /**
     * One shared generator for both session ids and auto-login tokens.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final BeastTokensProxyAPI pl;
    /** Announced server panels keyed by lower-cased server name: server, url, display name, address. */
    private final Map<String, String[]> instances = new ConcurrentSkipListMap<>();
    /** Session id to expiry time in epoch millis. */
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /**
     * Null while stopped; start assigns it only after the server is bound and started, so
     * isRunning never reports a half-started server.
     */
    private HttpServer server;
    /**
     * Made anew on each start and cleared on stop, so a link from before a restart no longer signs
     * in. Volatile because handle reads it without the lock.
     */
    private volatile String autoLoginToken;

    public WebInterfaceProxyService(BeastTokensProxyAPI pl) {
        this.pl = pl;
    }

    /**
     * Binds the panel on the configured Ip and Port and returns a status text. On failure the
     * service stays stopped.
     */
    public synchronized String start() {
        // Keeps a second call from binding a second server while one runs.
        if (server != null) {
            return "WebInterfaceProxy is already running on " + bindAddress() + ".";
        }
        try {
            // A backlog of 0 lets the JDK pick its default queue length.
            HttpServer created = HttpServer.create(new InetSocketAddress(ip(), port()), 0);
            // Every path goes to handle, so any URL on the port shows the login or the panel page.
            created.createContext("/", this::handle);
            created.start();
            // Assigned last, so a failed bind or start leaves server null and start can simply be
            // called again.
            server = created;
        } catch (Exception exception) {
            // The exception text names the cause, for example a BindException when the port is in
            // use.
            return "Could not start WebInterfaceProxy on " + ip() + ":" + port() + ": " + exception;
        }
        // A token is only created once the server actually runs.
        autoLoginToken = randomId();
        return "WebInterfaceProxy started on " + bindAddress() + ".";
    }

    public void stop() {
        HttpServer running;
        synchronized (this) {
            // Read and cleared under the lock so a new start can begin at once, even while the old
            // server is still stopping.
            running = server;
            server = null;
            autoLoginToken = null;
            // Clearing the map signs everyone out; old cookies no longer find an entry.
            sessions.clear();
        }
        // Stopped outside the lock: it waits for a running request, which may need the lock.
        if (running != null) {
            running.stop(0);
        }
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    /**
     * PublicAddress when set, else http://Ip:Port. With AutoLoginLinks on and the service running,
     * a token that opens a session is added.
     */
    public synchronized String getAccessAddress() {
        String publicAddress = pl.getConfig().getString(CONFIG + "PublicAddress", "");
        String address = publicAddress == null || publicAddress.trim().isEmpty() ? bindAddress() : publicAddress.trim();
        if (isAutoLoginLinkEnabled() && autoLoginToken != null) {
            // An address that already holds '?' gets "&token=...", any other gets "?token=...".
            address += (address.contains("?") ? "&" : "?") + "token=" + autoLoginToken;
        }
        return address;
    }

    public boolean isAutoLoginLinkEnabled() {
        // Read from config on every call, so a reloaded config takes effect for the next request.
        return pl.getConfig().getBoolean(CONFIG + "AutoLoginLinks", false);
    }

    public void registerInstance(String serverName, String url, String displayName, String remoteAddress) {
        // A blank name would give an empty key, so it is ignored.
        if (serverName == null || serverName.trim().isEmpty()) {
            return;
        }
        // Keyed in lower case so "Lobby" and "lobby" replace each other, while the first slot
        // keeps the spelling given. Nulls become "" and a missing display name falls back to the
        // server name, so panelPage never meets null.
        instances.put(serverName.toLowerCase(Locale.ENGLISH), new String[]{serverName,
                url == null ? "" : url, displayName == null ? serverName : displayName,
                remoteAddress == null ? "" : remoteAddress});
    }

    public void unregisterInstance(String serverName) {
        if (serverName != null) {
            // Folded the same way as in registerInstance, so any spelling removes the entry.
            instances.remove(serverName.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * Adds or updates Currencies.&lt;id&gt; and saves. False when the id is not letters, digits,
     * '_' and '-'.
     */
    public synchronized boolean registerCurrency(String id, String table, String displayName, String type, String source) {
        // Null flags keep an existing currency's Enabled and Default; a new currency gets true and
        // false.
        if (!putCurrency(id, table, displayName, type, source, null, null)) {
            return false;
        }
        // Saved only after a successful write; an invalid id changes nothing on disk.
        save();
        return true;
    }

    /**
     * Removes the currency whose id matches ignoring case, and saves.
     */
    public synchronized boolean removeRegisteredCurrency(String id) {
        // Found ignoring case, so "GEMS" removes Currencies.gems under its stored spelling.
        String key = id == null ? null : findCurrencyKey(id.trim());
        // remove reports false for an absent route, and that also makes this method return false
        // without saving.
        if (key == null || !pl.getCurrenciesConfig().remove("Currencies." + key)) {
            return false;
        }
        save();
        return true;
    }

    /**
     * One map per currency, read from Currencies.yml each call.
     */
    public synchronized List<Map<String, Object>> snapshotRegisteredCurrencies() {
        List<Map<String, Object>> list = new ArrayList<>();
        YamlDocument currencies = pl.getCurrenciesConfig();
        // Ids come in the section's key order; missing fields fall back, DisplayName to the id,
        // Table and Type to "", Enabled to true and Default to false.
        for (String id : getRegisteredCurrencyIds()) {
            String path = "Currencies." + id + ".";
            Map<String, Object> currency = new LinkedHashMap<>();
            currency.put("id", id);
            currency.put("displayName", currencies.getString(path + "DisplayName", id));
            currency.put("table", currencies.getString(path + "Table", ""));
            currency.put("type", currencies.getString(path + "Type", ""));
            currency.put("enabled", currencies.getBoolean(path + "Enabled", true));
            currency.put("default", currencies.getBoolean(path + "Default", false));
            // A new list, so a caller can change it without touching the document.
            currency.put("sourceServers", new ArrayList<>(currencies.getStringList(path + "SourceServers", new ArrayList<>())));
            list.add(currency);
        }
        return list;
    }

    public synchronized List<String> getRegisteredCurrencyIds() {
        List<String> ids = new ArrayList<>();
        // A missing document or Currencies section gives an empty list rather than null.
        Section section = pl.getCurrenciesConfig() == null ? null : pl.getCurrenciesConfig().getSection("Currencies");
        if (section != null) {
            for (Object key : section.getKeys()) {
                // Keys are turned into text with String.valueOf, whatever type the YAML parser
                // gave them.
                ids.add(String.valueOf(key));
            }
        }
        return ids;
    }

    /**
     * Registers the currencies a game server sent: Base64 UTF-8 text with one
     * "id;displayName;table;type;enabled;default" per line. Returns how many were registered.
     */
    public synchronized int registerCurrencyRegistry(String serverName, String payload) {
        String text;
        try {
            // A null payload decodes to empty text and registers nothing; invalid Base64 returns 0
            // before the document is touched.
            text = new String(Base64.getDecoder().decode(payload == null ? "" : payload.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            return 0;
        }
        int count = 0;
        // Splits on both LF and CRLF line ends.
        for (String line : text.split("\\r?\\n")) {
            // Limit -1 keeps empty trailing fields. "coins;Coins;coins_t;MYSQL;true;true" gives id
            // coins, display name Coins, table coins_t, type MYSQL, enabled true and default true.
            String[] parts = line.split(";", -1);
            // Lines with fewer than four fields, blank lines included, are skipped.
            if (parts.length < 4) {
                continue;
            }
            // Boolean.valueOf is false for anything but "true" in any case, so an empty field
            // clears the flag, while a missing field gives null and keeps the stored value.
            Boolean enabled = parts.length > 4 ? Boolean.valueOf(parts[4].trim()) : null;
            Boolean isDefault = parts.length > 5 ? Boolean.valueOf(parts[5].trim()) : null;
            // The line is ordered id, display name, table, type, but putCurrency takes the table
            // before the display name. The id is passed untrimmed because putCurrency trims it.
            if (putCurrency(parts[0], parts[2].trim(), parts[1].trim(), parts[3].trim(), serverName, enabled, isDefault)) {
                count++;
            }
        }
        // Saved once for the whole batch, and not at all when no line was accepted.
        if (count > 0) {
            save();
        }
        return count;
    }

    /**
     * Writes one currency without saving. A null enabled/isDefault keeps the stored value, or
     * true/false for a new currency.
     */
    private boolean putCurrency(String id, String table, String displayName, String type, String source,
                                Boolean enabled, Boolean isDefault) {
        YamlDocument currencies = pl.getCurrenciesConfig();
        // The trimmed id must match [A-Za-z0-9_-]+; "bad!id" is refused with nothing written.
        if (currencies == null || id == null || !id.trim().matches("[A-Za-z0-9_-]+")) {
            return false;
        }
        // An existing id is matched ignoring case and its stored spelling is kept, so "GEMS"
        // updates Currencies.gems instead of adding a second entry.
        String key = findCurrencyKey(id.trim());
        boolean isNew = key == null;
        String path = "Currencies." + (isNew ? id.trim() : key) + ".";
        // A blank display name falls back to the trimmed id.
        currencies.set(path + "DisplayName", displayName == null || displayName.trim().isEmpty() ? id.trim() : displayName);
        currencies.set(path + "Table", table == null ? "" : table);
        currencies.set(path + "Type", type == null ? "" : type);
        // With null for a new currency the expression gives true; with an explicit false it gives
        // false.
        if (enabled != null || isNew) {
            currencies.set(path + "Enabled", enabled == null || enabled);
        }
        if (isDefault != null || isNew) {
            // Null for a new currency gives false, so no currency becomes default without being
            // told.
            currencies.set(path + "Default", isDefault != null && isDefault);
        }
        // Every write stamps the time in epoch millis.
        currencies.set(path + "LastSeen", System.currentTimeMillis());
        List<String> sources = new ArrayList<>(currencies.getStringList(path + "SourceServers", new ArrayList<>()));
        // The source is added once, compared ignoring case, so repeats from "lobby" and "Lobby"
        // keep one entry; a null or blank source leaves the list as it is.
        if (source != null && !source.trim().isEmpty() && sources.stream().noneMatch(source.trim()::equalsIgnoreCase)) {
            sources.add(source.trim());
        }
        // Written back even when unchanged, so a new currency always has the list.
        currencies.set(path + "SourceServers", sources);
        return true;
    }

    private String findCurrencyKey(String id) {
        // Scans all ids and returns the stored spelling, so callers can build the exact route.
        for (String key : getRegisteredCurrencyIds()) {
            if (key.equalsIgnoreCase(id)) {
                return key;
            }
        }
        return null;
    }

    private void save() {
        try {
            // A failed save is only logged; the change stays in memory though the file keeps its
            // old content.
            pl.getCurrenciesConfig().save();
        } catch (IOException exception) {
            pl.getLogger().warning("Could not save Currencies.yml: " + exception.getMessage());
        }
    }

    private String ip() {
        return pl.getConfig().getString(CONFIG + "Ip", "127.0.0.1");
    }

    private int port() {
        return pl.getConfig().getInt(CONFIG + "Port", 8760);
    }

    private String bindAddress() {
        return "http://" + ip() + ":" + port();
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            // The token is taken from the raw query of any method and path.
            String token = parseForm(exchange.getRequestURI().getRawQuery()).get("token");
            // Copied once into a local because stop may clear the field while this request runs.
            String expected = autoLoginToken;
            // Honoured only while AutoLoginLinks is on. The redirect goes to the raw path without
            // the query, so the token leaves the address bar and the cookie does the rest.
            if (token != null && expected != null && isAutoLoginLinkEnabled() && token.equals(expected)) {
                redirect(exchange, path, newSession());
                return;
            }
            if (exchange.getRequestMethod().equalsIgnoreCase("POST")) {
                // The whole body is read and parsed as URL-encoded form fields.
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String password = pl.getConfig().getString(CONFIG + "Password", "");
                // An empty configured password means no form login succeeds; the username must
                // equal Username, default admin.
                if (password != null && !password.isEmpty()
                        && password.equals(form.get("password"))
                        && pl.getConfig().getString(CONFIG + "Username", "admin").equals(form.get("username"))) {
                    redirect(exchange, path, newSession());
                } else {
                    // Any wrong or missing field gives 401 and the login page with an escaped
                    // message.
                    send(exchange, 401, loginPage("Wrong username or password."));
                }
                return;
            }
            // GET and every other non-POST method show the panel to a signed-in client and the
            // login form to anyone else.
            send(exchange, 200, isSignedIn(exchange) ? panelPage() : loginPage(null));
        } finally {
            // In finally so every exchange is released, even when a page builder throws.
            exchange.close();
        }
    }

    private String newSession() {
        String id = randomId();
        // At least one minute. The default 720 minutes gives a cookie Max-Age of 43200 seconds.
        long minutes = Math.max(1, pl.getConfig().getInt(CONFIG + "SessionMinutes", 720));
        // Expiry in epoch millis; 720 minutes adds 43,200,000 ms to now.
        sessions.put(id, System.currentTimeMillis() + minutes * 60_000L);
        return COOKIE + "=" + id + "; Path=/; HttpOnly; SameSite=Lax; Max-Age=" + minutes * 60;
    }

    private boolean isSignedIn(HttpExchange exchange) {
        String id = sessionId(exchange);
        // A missing cookie and an unknown id both count as signed out.
        Long expires = id == null ? null : sessions.get(id);
        if (expires == null) {
            return false;
        }
        if (expires < System.currentTimeMillis()) {
            // Expired entries are only removed when they are next looked up.
            sessions.remove(id);
            return false;
        }
        return true;
    }

    private String sessionId(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                // Split at the first '=' only, so a value holding '=' stays whole; the first
                // cookie named BTPSESSION across all Cookie headers wins.
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            // A pair without '=' maps its key to ""; a repeated key keeps the last value.
            String[] parts = pair.split("=", 2);
            try {
                // URLDecoder turns '+' into a space and %xx into bytes; a bad escape throws
                // IllegalArgumentException, caught below.
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            } catch (IllegalArgumentException ignored) {
                // A malformed pair is skipped.
            }
        }
        return values;
    }

    private static void redirect(HttpExchange exchange, String location, String cookie) throws IOException {
        exchange.getResponseHeaders().add("Set-Cookie", cookie);
        // An empty path falls back to "/" so the Location header is never empty.
        exchange.getResponseHeaders().set("Location", location == null || location.isEmpty() ? "/" : location);
        // 303 makes the browser follow with GET, so reloading does not resend the login form; -1
        // means no body.
        exchange.sendResponseHeaders(303, -1);
    }

    private static void send(HttpExchange exchange, int status, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // The length is the UTF-8 byte count, which differs from the character count for non-ASCII
        // text.
        exchange.sendResponseHeaders(status, body.length);
        // Closing the body stream ends the response.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String randomId() {
        // 24 random bytes become 32 URL-safe Base64 characters with no padding, usable in both a
        // cookie and a query.
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- Pages ----

    private String page(String body) {
        String theme = pl.getConfig().getString(CONFIG + "Theme", "ocean");
        // An unknown or blank theme falls back to ocean; the indexes follow the order given on
        // THEMES.
        String[] c = THEMES.getOrDefault(theme == null ? "" : theme.trim().toLowerCase(Locale.ENGLISH), THEMES.get("ocean"));
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>BeastTokensProxy WebInterface</title><style>"
                + "body{font-family:sans-serif;background:" + c[0] + ";color:" + c[2] + ";margin:2em}"
                + "section,form.login{background:" + c[1] + ";border:1px solid " + c[4] + ";padding:1em;margin-bottom:1em;border-radius:6px}"
                + "a,h1,h2{color:" + c[3] + "}table{border-collapse:collapse;width:100%}"
                + "th,td{border-bottom:1px solid " + c[4] + ";padding:.4em;text-align:left}"
                + "input,button{margin:.2em 0;padding:.4em}.error{color:#ff8a80}"
                + "</style></head><body><h1>BeastTokensProxy WebInterface</h1>" + body + "</body></html>";
    }

    private String loginPage(String error) {
        // The error text is escaped before it enters HTML.
        return page((error == null ? "" : "<p class=\"error\">" + escape(error) + "</p>")
                + "<form class=\"login\" method=\"post\">"
                + "<label>Username<br><input name=\"username\" autocomplete=\"username\"></label><br>"
                + "<label>Password<br><input name=\"password\" type=\"password\" autocomplete=\"current-password\"></label><br>"
                + "<button type=\"submit\">Sign in</button></form>");
    }

    private String panelPage() {
        StringBuilder html = new StringBuilder();
        html.append("<section><h2>Server panels</h2>");
        if (instances.isEmpty()) {
            html.append("<p>No game server has announced a web panel yet.</p>");
        } else {
            html.append("<table><tr><th>Panel</th><th>Server</th><th>Address</th></tr>");
            // The map is a ConcurrentSkipListMap, so rows come sorted by lower-cased server name.
            for (String[] instance : instances.values()) {
                // Every announced value is escaped, since it comes from a game server.
                String name = escape(instance[2]);
                html.append("<tr><td>").append("<a href=\"" + escape(instance[1]) + "\" target=\"_blank\">" + name + "</a>")
                        .append("</td><td>").append(escape(instance[0]))
                        .append("</td><td>").append(escape(instance[3])).append("</td></tr>");
            }
            html.append("</table>");
        }
        html.append("</section>");

        html.append("<section><h2>Currencies</h2>");
        List<Map<String, Object>> currencies = snapshotRegisteredCurrencies();
        if (currencies.isEmpty()) {
            html.append("<p>No currencies are registered yet.</p>");
        } else {
            html.append("<table><tr><th>Id</th><th>Display name</th><th>Table</th><th>Type</th>")
                    .append("<th>Enabled</th><th>Default</th><th>Sources</th></tr>");
            for (Map<String, Object> currency : currencies) {
                html.append("<tr>");
                for (String key : new String[]{"id", "displayName", "table", "type", "enabled", "default"}) {
                    // String.valueOf turns the booleans into "true" or "false".
                    html.append("<td>").append(escape(String.valueOf(currency.get(key)))).append("</td>");
                }
                // sourceServers always holds the List<String> built by
                // snapshotRegisteredCurrencies.
                html.append("<td>").append(escape(String.join(", ", castList(currency.get("sourceServers"))))).append("</td></tr>");
            }
            html.append("</table>");
        }
        html.append("</section>");
        return page(html.toString());
    }

    @SuppressWarnings("unchecked")
    private static List<String> castList(Object value) {
        // Unchecked; holds because only snapshotRegisteredCurrencies fills the value passed in.
        return (List<String>) value;
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // '&' is replaced first so the entities added after it are not escaped twice; <b>"x"
        // becomes &lt;b&gt;&quot;x&quot;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

}
