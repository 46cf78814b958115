/*
 * Runs the BeastTokens proxy plugin on Velocity. At proxy start it downloads and loads the MySQL
 * driver and HikariCP, then loads config.yml, Currencies.yml and messages.yml from bundled
 * defaults. It rewrites legacy keys in those files into the current layout, then builds the
 * utilities, user map, player manager, web interface, sync connection and MySQL manager, which all
 * read settings back through this instance. Commands and the join listener are registered last.
 * reloadPlugin repeats most of that setup after stopping the running services, and the shutdown
 * handler stops them and saves the user map.
 */
package me.meltalia.beasttokens.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import dev.dejvokep.boostedyaml.YamlDocument;
import dev.dejvokep.boostedyaml.block.implementation.Section;
import dev.dejvokep.boostedyaml.dvs.versioning.BasicVersioning;
import dev.dejvokep.boostedyaml.settings.dumper.DumperSettings;
import dev.dejvokep.boostedyaml.settings.general.GeneralSettings;
import dev.dejvokep.boostedyaml.settings.loader.LoaderSettings;
import dev.dejvokep.boostedyaml.settings.updater.UpdaterSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import lombok.Getter;

import me.meltalia.beasttokens.libs.libby.Library;
import me.meltalia.beasttokens.libs.libby.VelocityLibraryManager;
import me.meltalia.beasttokens.proxy.BeastTokensProxyAPI;
import me.meltalia.beasttokens.proxy.web.WebInterfaceProxyService;
import me.meltalia.beasttokens.velocity.commands.BTVelocityAdminCmd;
import me.meltalia.beasttokens.velocity.csv.UserMap;
import me.meltalia.beasttokens.velocity.listener.JoinListener;
import me.meltalia.beasttokens.velocity.listener.VelocityConnection;
import me.meltalia.beasttokens.velocity.manager.PlayerManager;
import me.meltalia.beasttokens.velocity.sqllib.SQLManager;
import me.meltalia.beasttokens.velocity.utils.ServerUtils;
import me.meltalia.beasttokens.velocity.utils.Utils;

import org.slf4j.LoggerFactory;

@Plugin(id = "beasttokensvelocity", name = "BeastTokensProxy", version = "4.0",
        authors = "ExampleDev")
public class BeastTokensVelocity implements BeastTokensProxyAPI {

    @Getter
    private YamlDocument config;
    @Getter
    private YamlDocument messages;
    @Getter
    private YamlDocument currenciesConfig;
    @Getter
    private VelocityConnection velocityConnection;
    @Getter
    private Utils utils;

    /**
     * Set in the constructor so that getInstance works for code that has no reference to the
     * plugin.
     */
    private static BeastTokensVelocity INSTANCE;
    /**
     * Static and possibly null: it stays null when MySQL is disabled or SQLManager's constructor
     * throws, and it is cleared during a reload until connectMySQL runs again.
     */
    private static SQLManager sqlManager;
    private ExecutorService executorService;

    /**
     * Holds the result of the last connectMySQL call, so it turns false while a reconnect is under
     * way.
     */
    private boolean mysqlConnected;
    private PlayerManager playerManager;
    private UserMap userMap;
    private ServerUtils serverUtils;
    @Getter
    private WebInterfaceProxyService webInterfaceProxyService;
    /**
     * Kept so registerCommands can unregister the previous registration before registering again
     * on reload.
     */
    private CommandMeta proxyCommandMeta;
    private BTVelocityAdminCmd adminCommand;

    /**
     * Written to config.yml and messages.yml when shouldMigrateProxyPrefix rejects the existing
     * prefix; the message variant ends with an extra color code.
     */
    private static final String PROXY_CONFIG_PREFIX = "&7[&4Beast&bTokens&6Proxy&7]";
    private static final String PROXY_MESSAGE_PREFIX = "&7[&4Beast&bTokens&6Proxy&7]&e";

    @Getter
    private ProxyServer proxy;
    private final Logger logger;
    @Getter
    private final Path dataDirectory;

    @Inject
    public BeastTokensVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.logger = Logger.getLogger("BeastTokensProxy");
        this.dataDirectory = dataDirectory;
        INSTANCE = this;
    }

    public static BeastTokensVelocity getInstance() {
        return INSTANCE;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // Libraries must be loaded before onEnable, because SQLManager and the pools it builds
        // need the MySQL driver and HikariCP on the classpath.
        VelocityLibraryManager velocityLibraryManager = new VelocityLibraryManager(this, LoggerFactory.getLogger("BeastTokensProxy"), dataDirectory, proxy.getPluginManager());

        final Library serverLib = Library.builder().groupId("mysql").artifactId("mysql-connector-java").version("8.0.23").build();
        velocityLibraryManager.addMavenCentral();
        velocityLibraryManager.loadLibrary(serverLib);
        // Make sure the downloaded MySQL driver is actually loadable before continuing
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            // Wrapping the error in an unchecked exception makes initialization fail here instead
            // of later inside SQLManager.
            throw new RuntimeException(e);
        }

        // HikariCP is relocated into the plugin's own libs package, so it cannot clash with a copy
        // loaded by another plugin.
        Library libraryHikariCP = Library.builder().groupId("com{}zaxxer").artifactId("HikariCP").version("4.0.3").relocate("com{}zaxxer{}hikari", "me.meltalia.beasttokens.libs.hikari").build();
        velocityLibraryManager.loadLibrary(libraryHikariCP);

        serverUtils = new ServerUtils(this);
        onEnable();
    }

    /**
     * Order matters. currenciesConfig must exist before normalizeProxyConfig runs, because the
     * currency migration writes into it. Settings must be normalized before the web service, the
     * connection and MySQL read them.
     */
    private void onEnable() {
        executorService = Executors.newFixedThreadPool(10);
        try {
            // Each YAML file is created from its bundled default when missing and updated by
            // comparing ConfigVersion values. Missing options are added in the default file's
            // order. An IOException only prints a trace, which leaves the field null or holding
            // the previous document.
            this.config = YamlDocument.create(new File(dataDirectory.toFile(), "config.yml"), getClass().getResourceAsStream("/bconfig.yml"),
                    GeneralSettings.DEFAULT, LoaderSettings.builder().setAutoUpdate(true).build(), DumperSettings.DEFAULT, UpdaterSettings.builder().setVersioning(new BasicVersioning("ConfigVersion"))
                            .setOptionSorting(UpdaterSettings.OptionSorting.SORT_BY_DEFAULTS).build());
            this.config.update();
            this.config.reload();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            this.currenciesConfig = YamlDocument.create(new File(dataDirectory.toFile(), "Currencies.yml"), getClass().getResourceAsStream("/Currencies.yml"),
                    GeneralSettings.DEFAULT, LoaderSettings.builder().setAutoUpdate(true).build(), DumperSettings.DEFAULT, UpdaterSettings.builder().setVersioning(new BasicVersioning("ConfigVersion"))
                            .setOptionSorting(UpdaterSettings.OptionSorting.SORT_BY_DEFAULTS).build());
            this.currenciesConfig.update();
            this.currenciesConfig.reload();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Skipped when config failed to load, so a broken config.yml does not throw a
            // NullPointerException here.
            if (config != null) normalizeProxyConfig();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            this.messages = YamlDocument.create(new File(dataDirectory.toFile(), "messages.yml"), getClass().getResourceAsStream("/bmessages.yml"),
                    GeneralSettings.DEFAULT, LoaderSettings.builder().setAutoUpdate(true).build(), DumperSettings.DEFAULT, UpdaterSettings.builder().setVersioning(new BasicVersioning("ConfigVersion"))
                            .setOptionSorting(UpdaterSettings.OptionSorting.SORT_BY_DEFAULTS).build());
            this.messages.update();
            this.messages.reload();
            normalizeProxyMessages();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.utils = new Utils(this);
        this.userMap = new UserMap(this);
        playerManager = new PlayerManager(this);
        webInterfaceProxyService = new WebInterfaceProxyService(this);
        // start() returns a text that is logged as is; the service object is created even when the
        // web interface is disabled, so shutdown and reload can call stop on it.
        if (isWebInterfaceProxyEnabled()) getLogger().info(webInterfaceProxyService.start());
        this.velocityConnection = new VelocityConnection(this);
        // Its boolean result is ignored here; isMysqlConnected and getSQLManager report the
        // outcome to other code.
        connectMySQL();

        registerCommands();
        registerListener();

        Utils.sendMessage(getProxy().getConsoleCommandSource(), "&2#-------------------------------#");
        Utils.sendMessage(getProxy().getConsoleCommandSource(), "&4Beast&bTokens&6Proxy &2Enabled");
        Utils.sendMessage(getProxy().getConsoleCommandSource(), "&2Version 1.0");
        Utils.sendMessage(getProxy().getConsoleCommandSource(), "&2By ExampleDev");
        Utils.sendMessage(getProxy().getConsoleCommandSource(), "&2#-------------------------------#");
    }

    @Subscribe
    public void onDisable(ProxyShutdownEvent e) {
        if (getVelocityConnection() != null) getVelocityConnection().onShutdown();
        if (webInterfaceProxyService != null) webInterfaceProxyService.stop();
        if (executorService != null) executorService.shutdown();
        if (sqlManager != null) sqlManager.onDisable();
        if (getUserMap() != null) getUserMap().save();
    }

    /**
     * Returns true only when SQLManager was built without a RuntimeException. With
     * Options.MySQL.Enabled false (the default is true), no manager is created and the static
     * field keeps its previous value.
     */
    public boolean connectMySQL() {
        mysqlConnected = false;
        if (!getConfig().getBoolean("Options.MySQL.Enabled", true)) {
            getLogger().info("Proxy MySQL is disabled at Options.MySQL.Enabled. ProxySync socket features will still run.");
            return false;
        }

        try {
            sqlManager = new SQLManager(this);
            mysqlConnected = true;
            return true;
        } catch (RuntimeException exception) {
            sqlManager = null;
            return false;
        }
    }

    // Migrates legacy BungeeSync/alias keys and fills in missing proxy options
    private void normalizeProxyConfig() throws IOException {
        boolean changed = false;
        Integer oldPort = config.getInt("Options.BungeeSync.Port");
        Integer newPort = config.getInt("Options.ProxySync.Port");
        // Example: BungeeSync.Port 25577 and no usable ProxySync.Port gives 25577; with neither
        // port above zero, the result is 5026.
        if (newPort == null || newPort <= 0) {
            config.set("Options.ProxySync.Port", oldPort != null && oldPort > 0 ? oldPort : 5026);
            changed = true;
        }

        String oldIp = config.getString("Options.BungeeSync.Ip");
        if (oldIp != null && !oldIp.trim().isEmpty() && !config.contains("Options.ProxySync.Ip")) {
            config.set("Options.ProxySync.Ip", oldIp);
            changed = true;
        }

        // Null means the legacy key is absent, which lets the default of true below apply instead
        // of copying a value.
        Boolean oldEnabled = config.contains("Options.BungeeSync.Enabled") ? config.getBoolean("Options.BungeeSync.Enabled") : null;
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
        // The old Bind value is read before Bind is removed, so it can seed Ip (trimmed);
        // otherwise Ip defaults to 127.0.0.1.
        String oldWebBind = config.getString("Options.WebInterfaceProxy.Bind");
        if (!config.contains("Options.WebInterfaceProxy.Ip")) {
            config.set("Options.WebInterfaceProxy.Ip", oldWebBind != null && !oldWebBind.trim().isEmpty() ? oldWebBind.trim() : "127.0.0.1");
            changed = true;
        }
        if (config.contains("Options.WebInterfaceProxy.Bind")) {
            config.remove("Options.WebInterfaceProxy.Bind");
            changed = true;
        }
        Integer webPort = config.getInt("Options.WebInterfaceProxy.Port");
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
            config.set("Options.WebInterfaceProxy.SessionMinutes", 720);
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

        // Counts as a change whenever the legacy currencies section existed, because that section
        // is always removed from config.
        if (migrateCurrencyRegistryToDedicatedFile()) changed = true;

        if (!config.contains("Options.ProxyCommand.Aliases")) {
            config.set("Options.ProxyCommand.Aliases", proxyCommandAliasDefaults());
            changed = true;
        }
        if (config.contains("Options.Aliases.Proxy")) {
            // LinkedHashSet keeps the existing order and drops duplicates when the old
            // Options.Aliases.Proxy list is merged in; the old list is removed just below.
            LinkedHashSet<String> aliases = new LinkedHashSet<>(config.getStringList("Options.ProxyCommand.Aliases", new ArrayList<>()));
            aliases.addAll(config.getStringList("Options.Aliases.Proxy", new ArrayList<>()));
            config.set("Options.ProxyCommand.Aliases", new ArrayList<>(aliases));
            changed = true;
        }
        if (config.contains("Options.Aliases")) {
            config.remove("Options.Aliases");
            changed = true;
        }
        if (config.contains("Options.BungeeSync")) {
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
        // Blank or built-in prefixes are replaced; custom ones are kept.
        if (shouldMigrateProxyPrefix(config.getString("Prefix"))) {
            config.set("Prefix", PROXY_CONFIG_PREFIX);
            changed = true;
        }

        if (changed) {
            config.save();
            config.reload();
        }
    }

    /**
     * Copies each currency under Options.WebInterfaceProxy.Currencies into Currencies.yml without
     * overwriting keys that already exist there. Currencies.yml is saved here on its own;
     * config.yml is saved by the caller. Returns false only when currenciesConfig is null or the
     * legacy section is absent, in which case config is left untouched.
     */
    private boolean migrateCurrencyRegistryToDedicatedFile() throws IOException {
        if (currenciesConfig == null || !config.contains("Options.WebInterfaceProxy.Currencies")) return false;

        boolean currencyConfigChanged = false;
        Section oldSection;
        try {
            // A value at that route that is not a section is treated like an empty section:
            // nothing is copied, but the key is still removed.
            oldSection = config.getSection("Options.WebInterfaceProxy.Currencies");
        } catch (Exception ignored) {
            oldSection = null;
        }
        if (oldSection != null) {
            for (Object key : oldSection.getKeys()) {
                String id = String.valueOf(key);
                // Blank ids are skipped, since they would produce a route such as
                // "Currencies..Table".
                if (id.trim().isEmpty()) continue;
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

        if (currencyConfigChanged) {
            currenciesConfig.save();
            currenciesConfig.reload();
            getLogger().info("Migrated proxy currency registry entries to Currencies.yml.");
        }
        // Removes the whole legacy section from config.
        config.remove("Options.WebInterfaceProxy.Currencies");
        return true;
    }

    /**
     * The copy helpers below share one rule: copy only when the old key exists and the new one
     * does not, and report true only when something was written.
     */
    private boolean copyCurrencyStringIfMissing(String oldPath, String newPath, String key) {
        if (!config.contains(oldPath + key) || currenciesConfig.contains(newPath + key)) return false;
        String value = config.getString(oldPath + key);
        if (value == null) return false;
        currenciesConfig.set(newPath + key, value);
        return true;
    }

    private boolean copyCurrencyBooleanIfMissing(String oldPath, String newPath, String key) {
        if (!config.contains(oldPath + key) || currenciesConfig.contains(newPath + key)) return false;
        Boolean value = config.getBoolean(oldPath + key);
        if (value == null) return false;
        currenciesConfig.set(newPath + key, value);
        return true;
    }

    private boolean copyCurrencyLongIfMissing(String oldPath, String newPath, String key) {
        if (!config.contains(oldPath + key) || currenciesConfig.contains(newPath + key)) return false;
        // A LastSeen value that cannot be read as a number is copied as 0.
        Long value = config.getLong(oldPath + key, 0L);
        currenciesConfig.set(newPath + key, value == null ? 0L : value);
        return true;
    }

    private boolean copyCurrencyStringListIfMissing(String oldPath, String newPath, String key) {
        if (!config.contains(oldPath + key) || currenciesConfig.contains(newPath + key)) return false;
        // Copies the list as read, with an empty list as the fallback.
        currenciesConfig.set(newPath + key, config.getStringList(oldPath + key, new ArrayList<>()));
        return true;
    }

    private void normalizeProxyMessages() throws IOException {
        // Saves messages.yml only when the prefix is replaced, so custom prefixes stay untouched.
        if (!shouldMigrateProxyPrefix(messages.getString("Prefix"))) return;
        messages.set("Prefix", PROXY_MESSAGE_PREFIX);
        messages.save();
        messages.reload();
    }

    /**
     * Decides whether a prefix is blank or just one of the stock plugin names. It strips & and §
     * color codes, then every non-letter, and lowercases the rest. Example:
     * "&7[&4Beast&bTokens&6Proxy&7]" becomes "beasttokensproxy" and returns true, while
     * "&7[&aMyServer&7]" becomes "myserver" and returns false.
     */
    private boolean shouldMigrateProxyPrefix(String prefix) {
        if (prefix == null || prefix.trim().isEmpty()) return true;
        String plain = prefix.replaceAll("(?i)&[0-9a-fk-orx]", "")
                .replaceAll("(?i)§[0-9a-fk-orx]", "")
                .replaceAll("[^A-Za-z]", "")
                .toLowerCase();
        return plain.equals("beasttokens")
                || plain.equals("beasttokensbungee")
                || plain.equals("beasttokensproxy")
                || plain.equals("beasttokensvelocity");
    }

    /**
     * Synchronized so that two reloads cannot interleave. User data is saved first, then the web
     * service, sync connection and SQL manager are stopped and cleared in that order, before the
     * files are read again. Listeners are not registered again here, and the existing
     * PlayerManager and UserMap instances are kept.
     */
    public synchronized void reloadPlugin() {
        getLogger().info("Reloading BeastTokensProxy...");

        if (getUserMap() != null) getUserMap().save();

        if (webInterfaceProxyService != null) {
            webInterfaceProxyService.stop();
            webInterfaceProxyService = null;
        }

        if (velocityConnection != null) {
            velocityConnection.onShutdown();
            velocityConnection = null;
        }

        if (sqlManager != null) {
            sqlManager.onDisable();
            sqlManager = null;
        }

        // onDisable is the only code that shuts the pool down, so a reload normally reuses the
        // same pool and only builds a new one if it was shut down or never created.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newFixedThreadPool(10);
        }

        try {
            this.config = YamlDocument.create(new File(dataDirectory.toFile(), "config.yml"), getClass().getResourceAsStream("/bconfig.yml"),
                    GeneralSettings.DEFAULT, LoaderSettings.builder().setAutoUpdate(true).build(), DumperSettings.DEFAULT, UpdaterSettings.builder().setVersioning(new BasicVersioning("ConfigVersion"))
                            .setOptionSorting(UpdaterSettings.OptionSorting.SORT_BY_DEFAULTS).build());
            this.config.update();
            this.config.reload();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            this.currenciesConfig = YamlDocument.create(new File(dataDirectory.toFile(), "Currencies.yml"), getClass().getResourceAsStream("/Currencies.yml"),
                    GeneralSettings.DEFAULT, LoaderSettings.builder().setAutoUpdate(true).build(), DumperSettings.DEFAULT, UpdaterSettings.builder().setVersioning(new BasicVersioning("ConfigVersion"))
                            .setOptionSorting(UpdaterSettings.OptionSorting.SORT_BY_DEFAULTS).build());
            this.currenciesConfig.update();
            this.currenciesConfig.reload();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (config != null) normalizeProxyConfig();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            this.messages = YamlDocument.create(new File(dataDirectory.toFile(), "messages.yml"), getClass().getResourceAsStream("/bmessages.yml"),
                    GeneralSettings.DEFAULT, LoaderSettings.builder().setAutoUpdate(true).build(), DumperSettings.DEFAULT, UpdaterSettings.builder().setVersioning(new BasicVersioning("ConfigVersion"))
                            .setOptionSorting(UpdaterSettings.OptionSorting.SORT_BY_DEFAULTS).build());
            this.messages.update();
            this.messages.reload();
            normalizeProxyMessages();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.utils = new Utils(this);
        // Created only when missing, so state held by the existing instances survives the reload.
        if (playerManager == null) playerManager = new PlayerManager(this);
        if (userMap == null) userMap = new UserMap(this);
        webInterfaceProxyService = new WebInterfaceProxyService(this);
        if (isWebInterfaceProxyEnabled()) getLogger().info(webInterfaceProxyService.start());
        this.velocityConnection = new VelocityConnection(this);
        connectMySQL();
        // registerCommands replaces the old registration, so alias changes in the reloaded config
        // take effect.
        registerCommands();
        getLogger().info("BeastTokensProxy reload completed.");
    }

    /**
     * Returns the configured port when it is above zero, otherwise 5026, which matches the default
     * written by normalizeProxyConfig.
     */
    public int getProxySyncPort() {
        Integer port = config.getInt("Options.ProxySync.Port");
        return port != null && port > 0 ? port : 5026;
    }

    public String getProxySyncIp() {
        String ip = config.getString("Options.ProxySync.Ip");
        // Blank or missing values come back as null instead of an empty string; other values are
        // trimmed.
        return ip != null && !ip.trim().isEmpty() ? ip.trim() : null;
    }

    public boolean isMysqlConnected() {
        return mysqlConnected;
    }

    public boolean isProxySyncEnabled() {
        return getConfig().getBoolean("Options.ProxySync.Enabled", true);
    }

    public boolean isWebInterfaceProxyEnabled() {
        return getConfig().getBoolean("Options.WebInterfaceProxy.Enabled", false);
    }

    private void registerCommands() {
        CommandManager commandManager = proxy.getCommandManager();
        // Unregistering first prevents a duplicate registration when reloadPlugin calls this
        // again.
        if (proxyCommandMeta != null) commandManager.unregister(proxyCommandMeta);
        CommandMeta commandMeta = commandManager.metaBuilder("beasttokensproxy")
                .aliases(proxyCommandAliases())
                .plugin(this)
                .build();

        // A new admin command instance is created on each call; handleProxyAdminBalanceResponse
        // always forwards to the newest one.
        adminCommand = new BTVelocityAdminCmd(this);
        commandManager.register(commandMeta, adminCommand);
        proxyCommandMeta = commandMeta;
    }

    /**
     * Forwards proxy balance replies to the current admin command and drops them if commands have
     * not been registered yet.
     */
    public void handleProxyAdminBalanceResponse(String[] args) {
        if (adminCommand != null) adminCommand.handleProxyAdminBalanceResponse(args);
    }

    /**
     * Builds the alias array from the defaults followed by the cleaned configured entries.
     * Example: "/Tokens " becomes "Tokens" and adds both "Tokens" and "tokens". Entries that are
     * null, blank after cleaning, or equal to the primary name in any case are skipped. The set
     * keeps the first occurrence of each alias.
     */
    private String[] proxyCommandAliases() {
        LinkedHashSet<String> aliases = new LinkedHashSet<>(proxyCommandAliasDefaults());
        List<String> configured = config == null ? new ArrayList<>() : config.getStringList("Options.ProxyCommand.Aliases", new ArrayList<>());
        for (String alias : configured) {
            if (alias == null) continue;
            String cleaned = alias.replace("/", "").trim();
            if (cleaned.isEmpty() || cleaned.equalsIgnoreCase("BeastTokensProxy")) continue;
            aliases.add(cleaned);
            aliases.add(cleaned.toLowerCase());
        }
        return aliases.toArray(new String[0]);
    }

    /**
     * Returns a new mutable list on each call. It seeds both the Options.ProxyCommand.Aliases
     * default in config and the head of the alias array.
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
        // The listener instance is not stored; registration presumably happens inside JoinListener
        // itself.
        new JoinListener(this);
    }

    /**
     * Callers must handle null, which is returned when MySQL is disabled, failed to connect, or is
     * being reconnected by reloadPlugin.
     */
    public static SQLManager getSQLManager() {
        return sqlManager;
    }

    /**
     * During a reload this returns the same pool unless it had been shut down.
     */
    public ExecutorService getExecutorPool() {
        return executorService;
    }

    public UserMap getUserMap() {
        return userMap;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

}
