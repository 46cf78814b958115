// Stand-in for the BungeeCord proxy: a plain program on the real bungeecord-api that loads the
// jars in plugins/ with the API's own PluginManager and drives them from standard input, as
// described in the README's "Start" section. Members nothing calls throw
// UnsupportedOperationException.
package me.meltalia.beasttokens.host.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.event.EventBus;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class BungeeHost extends ProxyServer {

    /** A hex colour as BaseComponent.toLegacyText writes it: §x then six §-prefixed digits. */
    private static final Pattern HEX = Pattern.compile("§x((?:§[0-9a-fA-F]){6})");
    private static final Pattern CODE = Pattern.compile("§([0-9a-fA-Fk-oK-OrR])");

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final List<ProxiedPlayer> players = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager;
    private final TaskScheduler scheduler = implement(TaskScheduler.class, "scheduler", this::schedulerCall);
    /**
     * Only isLogCommands is answered, with false; reading any other setting throws, where the
     * proxy would take it from its configuration.
     */
    private final ProxyConfig config = implement(ProxyConfig.class, "config", (method, args) -> switch (method) {
        case "isLogCommands" -> false;
        default -> throw new UnsupportedOperationException(method);
    });
    /**
     * Unlike the proxy's console, which writes messages through its logger, this prints them
     * straight to standard output with colour codes stripped; a component message is first
     * flattened with toPlainText.
     */
    private final CommandSender console = implement(CommandSender.class, "CONSOLE", (method, args) -> switch (method) {
        case "getName" -> "CONSOLE";
        case "hasPermission" -> true;
        case "sendMessage" -> {
            String text = args[0] instanceof String ? (String) args[0] : BaseComponent.toPlainText(components(args[0]));
            System.out.println(ChatColor.stripColor(text));
            yield null;
        }
        default -> throw new UnsupportedOperationException(method);
    });

    public BungeeHost(String[] args) {
        // Same parts as PluginManager(ProxyServer) builds, without the LibraryLoader, which needs
        // Maven resolver classes the proxy ships and this host lacks; plugins here declare no libraries.
        Constructor constructor = new Constructor(new LoaderOptions());
        constructor.getPropertyUtils().setSkipMissingProperties(true);
        pluginManager = new PluginManager(this, new Yaml(constructor), new EventBus(logger), null);
        for (String arg : args) {
            String[] nameAndAddress = arg.split("=", 2);
            String[] hostAndPort = nameAndAddress[1].split(":");
            InetSocketAddress address = new InetSocketAddress(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
            // Each server answers only its name and address; other ServerInfo members, such as the
            // MOTD, the player list or sending data, throw here, unlike the proxy's servers.
            servers.put(nameAndAddress[0], implement(ServerInfo.class, nameAndAddress[0], (method, a) -> switch (method) {
                case "getName" -> nameAndAddress[0];
                case "getAddress", "getSocketAddress" -> address;
                default -> throw new UnsupportedOperationException(method);
            }));
        }
    }

    public static void main(String[] args) throws Exception {
        System.setErr(System.out);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        Formatter formatter = new SimpleFormatter();
        root.addHandler(new Handler() {
            @Override
            public synchronized void publish(LogRecord record) {
                System.out.println("[" + record.getLevel().getName() + "] " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });

        BungeeHost host = new BungeeHost(args);
        ProxyServer.setInstance(host);
        host.pluginManager.detectPlugins(host.getPluginsFolder());
        host.pluginManager.loadPlugins();
        host.pluginManager.enablePlugins();
        System.out.println("[host] ready");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.equals("end")) {
            try {
                host.handle(line);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
        // The host does not cancel scheduled tasks at shutdown, as the proxy does; their threads
        // are not daemons, so the System.exit below is what ends them.
        for (Plugin plugin : host.pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                host.logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
            }
        }
        System.out.println("[host] stopped");
        System.exit(0);
    }

    /**
     * One console line: join, as, tab, or a console command. Not trimmed, since a trailing space
     * starts an empty word for tab.
     */
    private void handle(String line) {
        if (line.isBlank()) {
            return;
        }
        String[] words = line.split(" ");
        if (words[0].equals("join")) {
            ServerInfo serverInfo = servers.get(words[2]);
            ProxiedPlayer player = player(words[1], serverInfo, words.length > 3 && words[3].equals("admin"));
            players.add(player);
            // callEvent ends by calling this callback, which does nothing here, so no player is
            // sent on to a backend server as the proxy's own login would do.
            pluginManager.callEvent(new PostLoginEvent(player, serverInfo, (event, error) -> { }));
            System.out.println("[host] " + player.getName() + " joined " + words[2] + " as " + player.getUniqueId());
        } else if (words[0].equals("as")) {
            ProxiedPlayer player = getPlayer(words[1]);
            if (player == null) {
                System.out.println("[host] no player " + words[1]);
                return;
            }
            dispatch(player, line.split(" ", 3)[2]);
        } else if (words[0].equals("tab")) {
            // With a result list, dispatchCommand looks the command up, checks its permission and
            // fills the list from its TabExecutor with the words after the command.
            List<String> suggestions = new ArrayList<>();
            pluginManager.dispatchCommand(console, line.substring(4), suggestions);
            System.out.println("suggestions: " + String.join(", ", suggestions));
        } else {
            dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        if (!pluginManager.dispatchCommand(sender, commandLine)) {
            System.out.println("Unknown command: " + commandLine.split(" ")[0]);
        }
    }

    private ProxiedPlayer player(String name, ServerInfo serverInfo, boolean admin) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Set<String> permissions = admin ? Collections.singleton("BeastTokens.Admin") : Collections.emptySet();
        Server server = implement(Server.class, "server of " + name, (method, args) -> switch (method) {
            case "getInfo" -> serverInfo;
            default -> throw new UnsupportedOperationException(method);
        });
        // A player here has no connection: messages go to standard output prefixed with the name,
        // permissions come only from the admin flag rather than the proxy's groups, and members
        // such as connect or disconnect throw.
        return implement(ProxiedPlayer.class, name, (method, args) -> switch (method) {
            case "getName" -> name;
            case "getUniqueId" -> uuid;
            case "getServer" -> server;
            case "hasPermission" -> permissions.contains((String) args[0]);
            case "getPermissions" -> permissions;
            case "sendMessage" -> {
                System.out.println("[" + name + "] " + (args[0] instanceof String ? legacy((String) args[0]) : describe(components(args[0]))));
                yield null;
            }
            default -> throw new UnsupportedOperationException(method);
        });
    }

    /**
     * Legacy text with '&' codes and hex as &#rrggbb, then " [click: value]" for each click event
     * in the component tree, extras included.
     */
    private static String describe(BaseComponent... components) {
        StringBuilder text = new StringBuilder(legacy(BaseComponent.toLegacyText(components)));
        for (BaseComponent component : components) {
            appendClicks(component, text);
        }
        return text.toString();
    }

    private static void appendClicks(BaseComponent component, StringBuilder text) {
        if (component.getClickEvent() != null) {
            text.append(" [click: ").append(component.getClickEvent().getValue()).append(']');
        }
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                appendClicks(extra, text);
            }
        }
    }

    private static String legacy(String text) {
        String hex = HEX.matcher(text).replaceAll(match -> "&#" + match.group(1).replace("§", "").toLowerCase());
        return CODE.matcher(hex).replaceAll(match -> "&" + match.group(1).toLowerCase());
    }

    /** The argument of sendMessage(BaseComponent) or sendMessage(BaseComponent...) as an array. */
    private static BaseComponent[] components(Object arg) {
        return arg instanceof BaseComponent ? new BaseComponent[]{(BaseComponent) arg} : (BaseComponent[]) arg;
    }

    /**
     * Cancelling by task id or by plugin, which the proxy's scheduler accepts, throws here; only a
     * ScheduledTask returned by start can be cancelled.
     */
    private Object schedulerCall(String method, Object[] args) {
        return switch (method) {
            case "runAsync" -> start((Runnable) args[1], 0, 0, TimeUnit.MILLISECONDS);
            // schedule(plugin, task, 5, SECONDS) has four arguments and runs once after 5 seconds;
            // the five-argument form puts the period before the unit.
            case "schedule" -> args.length == 4
                    ? start((Runnable) args[1], (Long) args[2], 0, (TimeUnit) args[3])
                    : start((Runnable) args[1], (Long) args[2], (Long) args[3], (TimeUnit) args[4]);
            case "cancel" -> {
                if (!(args[0] instanceof ScheduledTask)) {
                    throw new UnsupportedOperationException("cancel(" + args[0].getClass().getSimpleName() + ")");
                }
                ((ScheduledTask) args[0]).cancel();
                yield null;
            }
            default -> throw new UnsupportedOperationException(method);
        };
    }

    /**
     * Runs the task on its own thread, as the proxy does: wait the delay, run, and with a period
     * wait and run again until cancelled. Cancel only stops the next run.
     */
    private ScheduledTask start(Runnable task, long delay, long period, TimeUnit unit) {
        AtomicBoolean running = new AtomicBoolean(true);
        new Thread(() -> {
            try {
                unit.sleep(delay);
                while (running.get()) {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        logger.log(Level.SEVERE, "Task " + task + " encountered an exception", t);
                    }
                    if (period <= 0) {
                        break;
                    }
                    unit.sleep(period);
                }
            } catch (InterruptedException ignored) {
            }
        }).start();
        // The returned task answers only cancel; getId, getOwner and getTask, which the proxy's
        // tasks provide, throw here.
        return implement(ScheduledTask.class, "task " + task, (method, args) -> switch (method) {
            case "cancel" -> {
                running.set(false);
                yield null;
            }
            default -> throw new UnsupportedOperationException(method);
        });
    }

    /**
     * An implementation of the interface whose methods go to answers by name (arguments never
     * null); toString, hashCode and equals are answered here.
     */
    private static <T> T implement(Class<T> type, String label, BiFunction<String, Object[], Object> answers) {
        return type.cast(Proxy.newProxyInstance(BungeeHost.class.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> switch (method.getName()) {
            case "toString" -> label;
            case "hashCode" -> System.identityHashCode(self);
            case "equals" -> self == args[0];
            default -> answers.apply(method.getName(), args == null ? new Object[0] : args);
        }));
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(players);
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return Collections.unmodifiableMap(servers);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public void broadcast(String message) {
        console.sendMessage(message);
        for (ProxiedPlayer player : players) {
            player.sendMessage(message);
        }
    }

    /** Only the player path of dispatchCommand asks; nothing is disabled here. */
    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    /** The proxy's message files are not here, so the key itself is the text. */
    @Override
    public String getTranslation(String name, Object... args) {
        return name;
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
