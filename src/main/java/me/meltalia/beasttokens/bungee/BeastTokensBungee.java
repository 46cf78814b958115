/*
 * Starts the plugin on the BungeeCord proxy and holds its shared state. On enable it loads
 * HikariCP at runtime, then loads the main config, the currency file and the messages file from
 * bundled defaults, and moves older config keys to their current names. It then builds the helper,
 * web, sync and player objects, connects to MySQL if enabled, and registers the admin command and
 * the join listener. The three YAML documents are read by the other components through getters.
 * reloadPlugin stops the web, sync and SQL services and builds them again, but keeps the existing
 * player manager and user map. onDisable stops everything and saves the user map before shutting
 * down the thread pool.
 */
package me.meltalia.beasttokens.bungee;

import dev.dejvokep.boostedyaml.YamlDocument;
import dev.dejvokep.boostedyaml.block.implementation.Section;
import dev.dejvokep.boostedyaml.dvs.versioning.BasicVersioning;
import dev.dejvokep.boostedyaml.settings.dumper.DumperSettings;
import dev.dejvokep.boostedyaml.settings.general.GeneralSettings;
import dev.dejvokep.boostedyaml.settings.loader.LoaderSettings;
import dev.dejvokep.boostedyaml.settings.updater.UpdaterSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Getter;

import me.meltalia.beasttokens.bungee.commands.BTBungeeAdminCmd;
import me.meltalia.beasttokens.bungee.csv.UserMap;
import me.meltalia.beasttokens.bungee.listener.JoinListener;
import me.meltalia.beasttokens.bungee.manager.PlayerManager;
import me.meltalia.beasttokens.bungee.manager.SyncManager;
import me.meltalia.beasttokens.bungee.utils.BCServerUtils;
import me.meltalia.beasttokens.bungee.utils.Utils;
import me.meltalia.beasttokens.libs.libby.BungeeLibraryManager;
import me.meltalia.beasttokens.libs.libby.Library;
import me.meltalia.beasttokens.proxy.BeastTokensProxyAPI;
import me.meltalia.beasttokens.proxy.sqllib.SQLManager;
import me.meltalia.beasttokens.proxy.web.WebInterfaceProxyService;

import net.md_5.bungee.api.plugin.Plugin;

public class BeastTokensBungee extends Plugin implements BeastTokensProxyAPI {

    @Getter
    private YamlDocument config;

    @Getter
    private YamlDocument messages;

    @Getter
    private YamlDocument currenciesConfig;

    @Getter
    private SyncManager syncManager;

    @Getter
    private Utils utils;

    /**
     * Set in onEnable before any component is created, so getInstance() returns null only before
     * the plugin is enabled.
     */
    private static BeastTokensBungee INSTANCE;
    /**
     * Static so getSQLManager() works without an instance. It is null while MySQL is disabled,
     * after a failed connect, or between teardown and reconnect in reloadPlugin.
     */
    private static SQLManager sqlManager;

    /**
     * Created once with the plugin object and never created again. A reload leaves it running;
     * only onDisable shuts it down, with shutdownNow, which interrupts running tasks and drops
     * queued ones.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(10);

    /**
     * Reset to false at the start of every connectMySQL call. It becomes true only when the
     * SQLManager constructor returns without throwing.
     */
    private boolean mysqlConnected;

    @Getter
    private PlayerManager playerManager;

    @Getter
    private UserMap userMap;

    @Getter
    private WebInterfaceProxyService webInterfaceProxyService;

    /**
     * Kept so registerCommands can unregister the previous instance before registering one with
     * fresh aliases, and so balance responses can be forwarded to it.
     */
    private BTBungeeAdminCmd adminCommand;

    /**
     * Written to config.yml by normalizeProxyConfig when shouldMigrateProxyPrefix accepts the
     * current value.
     */
    private static final String PROXY_CONFIG_PREFIX = "&7[&4Beast&bTokens&6Proxy&7]";
    /**
     * Same text as the config prefix plus a trailing color code, so message text that follows it
     * starts in that color.
     */
    private static final String PROXY_MESSAGE_PREFIX = "&7[&4Beast&bTokens&6Proxy&7]&e";

    @Override
    public void onEnable() {

        // HikariCP is fetched at runtime and relocated into the plugin's libs package
        Library libraryHikariCP = Library.builder()
                .groupId("com{}zaxxer")
                .artifactId("HikariCP")
                .version("4.0.3")
                .relocate("com{}zaxxer{}hikari", "me.meltalia.beasttokens.libs.hikari")
                .build();

        // Downloads into the plugin data folder. This runs before anything else in onEnable, so
        // the relocated HikariCP classes can be loaded before the config is read and MySQL is
        // connected.
        BungeeLibraryManager bungeeLibraryManager = new BungeeLibraryManager(this, this.getDataFolder().getPath());
        bungeeLibraryManager.addMavenCentral();
        bungeeLibraryManager.loadLibrary(libraryHikariCP);

        INSTANCE = this;

        new BCServerUtils(this);

        // Must run before Utils and the managers are built, because they are created with this
        // instance and the config getters return null until the documents are loaded.
        registerConfigs();

        this.utils = new Utils(this);

        this.userMap = new UserMap(this);
        this.webInterfaceProxyService = new WebInterfaceProxyService(this);
        // The service object is always created, even when disabled, so onDisable and reloadPlugin
        // can call stop() on it. start() returns a status text that is logged.
        if (isWebInterfaceProxyEnabled()) {
            getLogger().info(webInterfaceProxyService.start());
        }
        this.syncManager = new SyncManager(this);

        this.playerManager = new PlayerManager(this);

        // A failed or disabled connection does not stop startup; commands and listeners are still
        // registered, and isMysqlConnected() reports the result.
        connectMySQL();

        registerCommands();
        registerListener();


        getUtils().sendMessage(getProxy().getConsole(), "&2#-------------------------------#");
        getUtils().sendMessage(getProxy().getConsole(), "&4Beast&bTokens&6Proxy &2Enabled");
        getUtils().sendMessage(getProxy().getConsole(), "&2Version " + getDescription().getVersion());
        getUtils().sendMessage(getProxy().getConsole(), "&2By PluginAuthor");
        getUtils().sendMessage(getProxy().getConsole(), "&2#-------------------------------#");
    }

    @Override
    public void onDisable() {
        // Shuts down in this order: web service, sync manager, SQL pool, user map save, then the
        // executor. Each step is null-checked because onEnable may have stopped partway.
        super.onDisable();
        if (webInterfaceProxyService != null) {
            webInterfaceProxyService.stop();
        }
        if (getSyncManager() != null) {
            getSyncManager().onShutdown();
        }
        if (sqlManager != null) {
            sqlManager.onDisable();
        }
        if (getUserMap() != null) {
            getUserMap().save();
        }
        if (executorService != null) {
            executorService.shutdownNow();
        }
    }

    private void registerConfigs() {
        try {
            // YamlDocument.create reads the file from disk, or copies the bundled resource there
            // if it is missing. Auto-update merges new default keys using the ConfigVersion key
            // and sorts options in the order of the defaults. If it throws, the field keeps its
            // earlier value: null on first enable, the old document on a reload.
            this.config = YamlDocument.create(new File(getDataFolder(), "config.yml"), getClass().getResourceAsStream("/bconfig.yml"),
                    GeneralSettings.DEFAULT,
                    LoaderSettings.builder().setAutoUpdate(true).build(),
                    DumperSettings.DEFAULT,
                    UpdaterSettings.builder().setVersioning(new BasicVersioning("ConfigVersion"))
                            .setOptionSorting(UpdaterSettings.OptionSorting.SORT_BY_DEFAULTS).build());

            config.update();
            config.reload();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Loaded before normalizeProxyConfig runs, because the currency migration writes into
            // this document.
            this.currenciesConfig = YamlDocument.create(new File(getDataFolder(), "Currencies.yml"), getClass().getResourceAsStream("/Currencies.yml"),
                    GeneralSettings.DEFAULT,
                    LoaderSettings.builder().setAutoUpdate(true).build(),
                    DumperSettings.DEFAULT,
                    UpdaterSettings.builder().setVersioning(new BasicVersioning("ConfigVersion"))
                            .setOptionSorting(UpdaterSettings.OptionSorting.SORT_BY_DEFAULTS).build());

            currenciesConfig.update();
            currenciesConfig.reload();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Skipped when config.yml failed to load, so normalization never runs against a null
            // document.
            if (config != null) {
                normalizeProxyConfig();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            this.messages = YamlDocument.create(new File(getDataFolder(), "messages.yml"), getClass().getResourceAsStream("/bmessages.yml"),
                    GeneralSettings.DEFAULT,
                    LoaderSettings.builder().setAutoUpdate(true).build(),
                    DumperSettings.DEFAULT,
                    UpdaterSettings.builder().setVersioning(new BasicVersioning("ConfigVersion"))
                            .setOptionSorting(UpdaterSettings.OptionSorting.SORT_BY_DEFAULTS).build());

            messages.update();
            messages.reload();
            // Runs only after a successful load, because any exception above skips it.
            normalizeProxyMessages();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void normalizeProxyConfig() throws IOException {
        // Collects every change so the file is saved and reloaded once at the end, and only when
        // something changed.
        boolean changed = false;

        final Integer oldPort = config.getInt("Options.BungeeSync.Port");
        final Integer newPort = config.getInt("Options.ProxySync.Port");
        // Values of zero or below count as unset. Example: if BungeeSync.Port is 6000 and
        // ProxySync.Port is unset, ProxySync.Port becomes 6000; if both are unset it becomes 5026.
        if (newPort == null || newPort <= 0) {
            config.set("Options.ProxySync.Port", oldPort == null || oldPort <= 0 ? 5026 : oldPort);
            changed = true;
        }

        final String oldIp = config.getString("Options.BungeeSync.Ip");
        // The old IP is copied only when it is not blank and no new key exists, so an IP the user
        // set explicitly is never overwritten.
        if ((oldIp != null && !oldIp.trim().isEmpty()) && !config.contains("Options.ProxySync.Ip")) {
            config.set("Options.ProxySync.Ip", oldIp);
            changed = true;
        }

        // A value carried over from the old section takes precedence; the check below adds the
        // true default only when neither key existed.
        final Boolean oldEnabled = config.contains("Options.BungeeSync.Enabled") ? config.getBoolean("Options.BungeeSync.Enabled") : null;
        if (oldEnabled != null && !config.contains("Options.ProxySync.Enabled")) {
            config.set("Options.ProxySync.Enabled", oldEnabled);
            changed = true;
        }

        if (!config.contains("Options.ProxySync.Enabled")) {
            config.set("Options.ProxySync.Enabled", true);
            changed = true;
        }

        if (!config.contains("Options.WebInterfaceProxy.Enabled")) {
            config.set("Options.WebInterfaceProxy.Enabled", false);
            changed = true;
        }

        // Bind is read before it is removed below, so its trimmed value can become Ip. A blank or
        // missing Bind gives 127.0.0.1.
        final String oldWebBind = config.getString("Options.WebInterfaceProxy.Bind");
        if (!config.contains("Options.WebInterfaceProxy.Ip")) {
            config.set("Options.WebInterfaceProxy.Ip", oldWebBind == null || oldWebBind.trim().isEmpty() ? "127.0.0.1" : oldWebBind.trim());
            changed = true;
        }
        if (config.contains("Options.WebInterfaceProxy.Bind")) {
            config.remove("Options.WebInterfaceProxy.Bind");
            changed = true;
        }

        final Integer webPort = config.getInt("Options.WebInterfaceProxy.Port");
        if (webPort == null || webPort <= 0) {
            config.set("Options.WebInterfaceProxy.Port", 8760);
            changed = true;
        }

        if (!config.contains("Options.WebInterfaceProxy.PublicAddress")) {
            config.set("Options.WebInterfaceProxy.PublicAddress", "");
            changed = true;
        }

        if (!config.contains("Options.WebInterfaceProxy.Username")) {
            config.set("Options.WebInterfaceProxy.Username", "admin");
            changed = true;
        }

        if (!config.contains("Options.WebInterfaceProxy.Password")) {
            config.set("Options.WebInterfaceProxy.Password", "");
            changed = true;
        }

        if (!config.contains("Options.WebInterfaceProxy.SessionMinutes")) {
            // Twelve hours expressed in minutes, which is 720.
            config.set("Options.WebInterfaceProxy.SessionMinutes", 12 * 60);
            changed = true;
        }

        if (!config.contains("Options.WebInterfaceProxy.AutoLoginLinks")) {
            config.set("Options.WebInterfaceProxy.AutoLoginLinks", false);
            changed = true;
        }

        if (!config.contains("Options.WebInterfaceProxy.Theme")) {
            config.set("Options.WebInterfaceProxy.Theme", "ocean");
            changed = true;
        }

        // Returns true whenever the old currencies section existed, because that section is always
        // removed from config, so config needs saving even when nothing was copied.
        if (migrateCurrencyRegistryToDedicatedFile()) {
            changed = true;
        }

        if (!config.contains("Options.ProxyCommand.Aliases")) {
            config.set("Options.ProxyCommand.Aliases", proxyCommandAliasDefaults());
            changed = true;
        }

        if (config.contains("Options.Aliases.Proxy")) {
            // Existing ProxyCommand aliases keep their order and old ones are appended; exact
            // duplicates are dropped, with case counting. Example: [BTP, btp] plus [btp, tok]
            // gives [BTP, btp, tok].
            LinkedHashSet<String> aliases = new LinkedHashSet<>(config.getStringList("Options.ProxyCommand.Aliases", new ArrayList<>()));
            aliases.addAll(config.getStringList("Options.Aliases.Proxy", new ArrayList<>()));
            config.set("Options.ProxyCommand.Aliases", new ArrayList<>(aliases));
            changed = true;
        }

        if (config.contains("Options.Aliases")) {
            // Removed only after the merge above has read Options.Aliases.Proxy.
            config.remove("Options.Aliases");
            changed = true;
        }

        if (config.contains("Options.BungeeSync")) {
            // Safe to drop at this point because its port, IP and enabled flag were copied into
            // ProxySync earlier in this method.
            config.remove("Options.BungeeSync");
            changed = true;
        }

        if (config.contains("Options.MySQL.Table-name")) {
            config.remove("Options.MySQL.Table-name");
            changed = true;
        }

        if (config.contains("Options.MySQL.Legacy-single-table")) {
            config.remove("Options.MySQL.Legacy-single-table");
            changed = true;
        }

        // A custom prefix makes shouldMigrateProxyPrefix return false, so it stays as the user set
        // it.
        if (shouldMigrateProxyPrefix(config.getString("Prefix"))) {
            config.set("Prefix", PROXY_CONFIG_PREFIX);
            changed = true;
        }

        if (changed) {
            config.save();
            config.reload();
        }
    }

    private boolean migrateCurrencyRegistryToDedicatedFile() throws IOException {
        // Nothing to do when the currencies document failed to load or config has no old registry.
        if (currenciesConfig == null || !config.contains("Options.WebInterfaceProxy.Currencies")) {
            return false;
        }

        boolean currencyConfigChanged = false;
        Section oldSection;
        try {
            // A value at this path that cannot be read as a section is treated as having no
            // entries. The old key is still removed below.
            oldSection = config.getSection("Options.WebInterfaceProxy.Currencies");
        } catch (Exception ignored) {
            oldSection = null;
        }
        if (oldSection != null) {
            // For each currency id, each field is copied only when the new file lacks it, so
            // values already in Currencies.yml take precedence. The |= marks a change if any
            // single copy happened.
            for (Object rawKey : oldSection.getKeys()) {
                String id = String.valueOf(rawKey);
                if (id.trim().isEmpty()) {
                    continue;
                }

                String oldPath = "Options.WebInterfaceProxy.Currencies." + id + ".";
                String newPath = "Currencies." + id + ".";
                currencyConfigChanged |= copyCurrencyStringIfMissing(oldPath, newPath, "DisplayName");
                currencyConfigChanged |= copyCurrencyStringIfMissing(oldPath, newPath, "Table");
                currencyConfigChanged |= copyCurrencyStringIfMissing(oldPath, newPath, "Type");
                currencyConfigChanged |= copyCurrencyBooleanIfMissing(oldPath, newPath, "Enabled");
                currencyConfigChanged |= copyCurrencyBooleanIfMissing(oldPath, newPath, "Default");
                currencyConfigChanged |= copyCurrencyLongIfMissing(oldPath, newPath, "LastSeen");
                currencyConfigChanged |= copyCurrencyStringListIfMissing(oldPath, newPath, "SourceServers");
            }
        }

        // Currencies.yml is saved only when an entry was copied. The removal from config below is
        // saved by normalizeProxyConfig.
        if (currencyConfigChanged) {
            currenciesConfig.save();
            currenciesConfig.reload();
            getLogger().info("Migrated proxy currency registry entries to Currencies.yml.");
        }

        config.remove("Options.WebInterfaceProxy.Currencies");
        return true;
    }

    private boolean copyCurrencyStringIfMissing(String oldPath, String newPath, String key) {
        // Returns false without copying when the old key is absent or the new file already has
        // one. The sibling copy methods use the same check.
        if (!config.contains(oldPath + key) || currenciesConfig.contains(newPath + key)) {
            return false;
        }

        String value = config.getString(oldPath + key);
        // A null from getString is not copied, so the missing key is later filled from defaults or
        // left unset.
        if (value == null) {
            return false;
        }

        currenciesConfig.set(newPath + key, value);
        return true;
    }

    private boolean copyCurrencyBooleanIfMissing(String oldPath, String newPath, String key) {
        if (!config.contains(oldPath + key) || currenciesConfig.contains(newPath + key)) {
            return false;
        }

        Boolean value = config.getBoolean(oldPath + key);
        if (value == null) {
            return false;
        }

        currenciesConfig.set(newPath + key, value);
        return true;
    }

    private boolean copyCurrencyLongIfMissing(String oldPath, String newPath, String key) {
        if (!config.contains(oldPath + key) || currenciesConfig.contains(newPath + key)) {
            return false;
        }

        // Copies 0 when the old value cannot be read as a number, so a present but unreadable
        // LastSeen still produces a key.
        Long value = config.getLong(oldPath + key, 0L);
        currenciesConfig.set(newPath + key, value == null ? 0L : value);
        return true;
    }

    private boolean copyCurrencyStringListIfMissing(String oldPath, String newPath, String key) {
        if (!config.contains(oldPath + key) || currenciesConfig.contains(newPath + key)) {
            return false;
        }

        // An unreadable old value is written as an empty list.
        currenciesConfig.set(newPath + key, config.getStringList(oldPath + key, new ArrayList<>()));
        return true;
    }

    private void normalizeProxyMessages() throws IOException {
        // Leaves messages.yml untouched, with no save, when the prefix is a custom one.
        if (!shouldMigrateProxyPrefix(messages.getString("Prefix"))) {
            return;
        }

        messages.set("Prefix", PROXY_MESSAGE_PREFIX);
        messages.save();
        messages.reload();
    }

    // True for missing prefixes or any of the known older plugin prefixes, ignoring color codes
    private boolean shouldMigrateProxyPrefix(String prefix) {
        if (prefix == null || prefix.trim().isEmpty()) {
            return true;
        }

        // Color codes are removed first, then every non-letter. Example: "&7[&4Beast&bTokens&7]"
        // becomes "[BeastTokens]", then "beasttokens", which matches.
        String plain = prefix
                .replaceAll("(?i)&[0-9a-fk-orx]", "")
                .replaceAll("(?i)§[0-9a-fk-orx]", "")
                .replaceAll("[^A-Za-z]", "")
                .toLowerCase();

        return plain.equals("beasttokens")
                || plain.equals("beasttokensbungee")
                || plain.equals("beasttokensproxy")
                || plain.equals("beasttokensvelocity");
    }

    /**
     * Synchronized so two reloads cannot interleave teardown and rebuild. The user map is saved
     * first, while the services it may rely on are still running.
     */
    public synchronized void reloadPlugin() {
        getLogger().info("Reloading BeastTokensProxy...");
        if (getUserMap() != null) {
            getUserMap().save();
        }
        if (webInterfaceProxyService != null) {
            webInterfaceProxyService.stop();
            // Fields are set to null as each service stops, so a failed rebuild leaves no stopped
            // service behind to be used.
            webInterfaceProxyService = null;
        }
        if (syncManager != null) {
            syncManager.onShutdown();
            syncManager = null;
        }
        if (sqlManager != null) {
            sqlManager.onDisable();
            sqlManager = null;
        }

        registerConfigs();
        this.utils = new Utils(this);
        // Existing player and user-map instances are reused, so their in-memory state survives a
        // reload; they are only created if missing.
        if (playerManager == null) {
            this.playerManager = new PlayerManager(this);
        }
        if (userMap == null) {
            this.userMap = new UserMap(this);
        }
        this.webInterfaceProxyService = new WebInterfaceProxyService(this);
        if (isWebInterfaceProxyEnabled()) {
            getLogger().info(webInterfaceProxyService.start());
        }
        this.syncManager = new SyncManager(this);
        // The join listener is not registered again; the one from onEnable stays active.
        connectMySQL();
        // Re-registering picks up alias changes from the reloaded config.
        registerCommands();
        getLogger().info("BeastTokensProxy reload completed.");
    }

    public boolean connectMySQL() {
        mysqlConnected = false;
        // A missing key counts as enabled.
        if (!getConfig().getBoolean("Options.MySQL.Enabled", true)) {
            getLogger().info("Proxy MySQL is disabled at Options.MySQL.Enabled. ProxySync socket features will still run.");
            return false;
        }

        try {
            // Any RuntimeException from the constructor counts as a failed connection, which
            // leaves sqlManager null and the flag false.
            sqlManager = new SQLManager<>(this);
            mysqlConnected = true;
            return true;
        } catch (RuntimeException exception) {
            sqlManager = null;
            return false;
        }
    }

    public int getProxySyncPort() {
        final Integer port = config.getInt("Options.ProxySync.Port");
        // Uses the same fallback as normalizeProxyConfig, so callers always get a positive port,
        // even if config.yml was edited after startup.
        return port == null || port <= 0 ? 5026 : port;
    }

    public String getProxySyncIp() {
        final String ip = config.getString("Options.ProxySync.Ip");
        // Returns null, not an empty string, for a blank or missing IP, so callers must treat null
        // as "no IP configured".
        return ip == null || ip.trim().isEmpty() ? null : ip.trim();
    }

    public boolean isMysqlConnected() {
        return mysqlConnected;
    }

    public boolean isProxySyncEnabled() {
        return getConfig().getBoolean("Options.ProxySync.Enabled", true);
    }

    public boolean isWebInterfaceProxyEnabled() {
        // Off unless explicitly enabled.
        return getConfig().getBoolean("Options.WebInterfaceProxy.Enabled", false);
    }

    private void registerCommands() {
        // Without this step a reload would leave the old command and its aliases registered next
        // to the new one.
        if (adminCommand != null) {
            getProxy().getPluginManager().unregisterCommand(adminCommand);
        }
        adminCommand = new BTBungeeAdminCmd(this, "BeastTokensProxy", null, proxyCommandAliases());
        getProxy().getPluginManager().registerCommand(this, adminCommand);
    }

    public void handleProxyAdminBalanceResponse(String[] args) {
        // Responses that arrive before the command is registered are ignored.
        if (adminCommand != null) {
            adminCommand.handleProxyAdminBalanceResponse(args);
        }
    }

    private String[] proxyCommandAliases() {
        // Starts with the built-in aliases. Each configured alias has its slashes removed and is
        // trimmed, then added both as written and in lowercase. Empty entries and the main command
        // name are skipped. Example: "/Tokens " adds "Tokens" and "tokens"; the set drops repeats.
        LinkedHashSet<String> aliases = new LinkedHashSet<>(proxyCommandAliasDefaults());
        // When config failed to load, only the built-in aliases are used.
        List<String> configured = config == null ? new ArrayList<>() : config.getStringList("Options.ProxyCommand.Aliases", new ArrayList<>());
        for (String alias : configured) {
            if (alias == null) {
                continue;
            }

            String cleaned = alias.replace("/", "").trim();
            if (cleaned.isEmpty() || cleaned.equalsIgnoreCase("BeastTokensProxy")) {
                continue;
            }

            aliases.add(cleaned);
            aliases.add(cleaned.toLowerCase());
        }
        return aliases.toArray(new String[0]);
    }

    /**
     * Returns a new list on every call, so callers can change it without affecting later calls.
     * Each alias appears in mixed case and in lowercase.
     */
    private List<String> proxyCommandAliasDefaults() {
        List<String> aliases = new ArrayList<>();
        aliases.add("BTP");
        aliases.add("btp");
        aliases.add("BeastTokenProxy");
        aliases.add("beasttokenproxy");
        aliases.add("BTProxy");
        aliases.add("btproxy");
        aliases.add("BeastTokensBungee");
        aliases.add("beasttokensbungee");
        aliases.add("BeastTokensVelocity");
        aliases.add("beasttokensvelocity");
        return aliases;
    }

    private void registerListener() {
        // The listener object is not stored in a field.
        new JoinListener(this);
    }

    public static BeastTokensBungee getInstance() {
        return INSTANCE;
    }

    public static SQLManager getSQLManager() {
        return sqlManager;
    }

    /**
     * The same pool for the whole plugin lifetime, including across reloads.
     */
    public ExecutorService getExecutorPool() {
        return executorService;
    }
}
