// Stand-in Velocity proxy host: loads every plugin jar in plugins/ the way the proxy does and
// drives it from standard input, following the README's "Start" section. Not the real proxy.
package me.meltalia.beasttokens.host.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.scheduler.TaskStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class VelocityHost implements ProxyServer, EventManager, CommandManager, Scheduler, PluginManager {

    private static final Logger LOG = Logger.getLogger("VelocityHost");
    /** Players print '&' codes and hex colours as "&#rrggbb". */
    private static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.builder().character('&').hexColors().build();

    private final Map<String, Server> servers = new LinkedHashMap<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    /** Lower-cased name or alias to command. */
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final ConsoleCommandSource console = new Console();
    private final ScheduledExecutorService timer;
    private final ExecutorService workers;

    private VelocityHost(String[] args) {
        ThreadFactory daemons = runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        };
        timer = Executors.newSingleThreadScheduledExecutor(daemons);
        workers = Executors.newCachedThreadPool(daemons);
        for (String arg : args) {
            String name = arg.substring(0, arg.indexOf('='));
            String address = arg.substring(arg.indexOf('=') + 1);
            int colon = address.lastIndexOf(':');
            servers.put(name, new Server(new ServerInfo(name, new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))))));
        }
    }

    public static void main(String[] args) throws IOException {
        System.setErr(System.out);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                synchronized (System.out) {
                    System.out.println("[" + record.getLevel().getName() + "] " + formatter.formatMessage(record));
                    if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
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

        VelocityHost host = new VelocityHost(args);
        host.loadPlugins();
        host.fire(new ProxyInitializeEvent());
        System.out.println("[host] ready");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("end")) {
            try {
                host.handle(line);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        host.fire(new ProxyShutdownEvent());
        System.out.println("[host] stopped");
        System.exit(0);
    }

    /**
     * Each jar gets its own class loader; velocity-plugin.json names the id and the main class.
     */
    private void loadPlugins() {
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Plugins load in jar file-name order, and dependencies in velocity-plugin.json are never
        // read, while the proxy orders plugins by their dependencies.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                String json;
                try (JarFile file = new JarFile(jar)) {
                    ZipEntry entry = file.getEntry("velocity-plugin.json");
                    if (entry == null) continue;
                    json = new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                }
                // Only the first string values of "main" and "id" are taken from
                // velocity-plugin.json, by pattern match rather than full JSON parsing.
                Class<?> main = Class.forName(jsonField(json, "main"), true, new PluginLoader(jar.toURI().toURL()));
                Path dataDirectory = Path.of("plugins", jsonField(json, "id"));
                Files.createDirectories(dataDirectory);
                Object plugin = construct(main, dataDirectory);
                register(plugin, plugin);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Can't load plugin " + jar.getName(), t);
            }
        }
    }

    private static String jsonField(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!matcher.find()) throw new IllegalArgumentException("velocity-plugin.json has no " + name);
        return matcher.group(1);
    }

    /**
     * Calls the @Inject constructor (or the no-argument one), filling parameters by type.
     */
    private Object construct(Class<?> main, Path dataDirectory) throws ReflectiveOperationException {
        Constructor<?> constructor = null;
        for (Constructor<?> candidate : main.getDeclaredConstructors()) {
            if (candidate.isAnnotationPresent(Inject.class)) constructor = candidate;
        }
        if (constructor == null) constructor = main.getDeclaredConstructor();
        Class<?>[] types = constructor.getParameterTypes();
        Object[] values = new Object[types.length];
        // Only ProxyServer, java.util.logging.Logger and Path parameters are filled, and a Path is
        // given without checking for @DataDirectory; any other type, such as an SLF4J Logger or a
        // PluginContainer, gets null, where the proxy's injector would supply it.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == ProxyServer.class) values[i] = this;
            else if (types[i] == Logger.class) values[i] = Logger.getLogger(main.getName());
            else if (types[i] == Path.class) values[i] = dataDirectory;
        }
        constructor.setAccessible(true);
        return constructor.newInstance(values);
    }

    private void handle(String line) {
        if (line.isEmpty()) return;
        if (line.startsWith("join ")) {
            String[] words = line.split(" ");
            Server server = servers.get(words[2]);
            if (server == null) {
                System.out.println("[host] unknown server " + words[2]);
                return;
            }
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
            HostPlayer player = new HostPlayer(words[1], uuid, server, words.length > 3 && words[3].equals("admin"));
            players.removeIf(other -> other.getUniqueId().equals(uuid));
            players.add(player);
            fire(new PostLoginEvent(player));
            System.out.println("[host] " + words[1] + " joined " + words[2] + " as " + uuid);
        } else if (line.startsWith("as ")) {
            int space = line.indexOf(' ', 3);
            String name = line.substring(3, space);
            Optional<Player> player = getPlayer(name);
            if (player.isEmpty()) System.out.println("[host] unknown player " + name);
            else dispatch(player.get(), line.substring(space + 1));
        } else if (line.startsWith("tab ")) {
            System.out.println("suggestions: " + String.join(", ", suggest(line.substring(4))));
        } else if (!dispatch(console, line)) {
            System.out.println("Unknown command: " + commandName(line));
        }
    }

    private static String commandName(String line) {
        int space = line.indexOf(' ');
        return space < 0 ? line : line.substring(0, space);
    }

    /**
     * Words after the command name, split on single spaces; "cmd " gives one empty word.
     */
    private static String[] arguments(String line) {
        int space = line.indexOf(' ');
        return space < 0 ? new String[0] : line.substring(space + 1).split(" ", -1);
    }

    /**
     * Returns false for an unknown command. A refused permission runs nothing.
     */
    private boolean dispatch(CommandSource source, String line) {
        SimpleCommand command = commands.get(commandName(line).toLowerCase(Locale.ROOT));
        if (command == null) return false;
        Invocation invocation = new Invocation(source, arguments(line));
        if (command.hasPermission(invocation)) command.execute(invocation);
        return true;
    }

    private List<String> suggest(String line) {
        SimpleCommand command = commands.get(commandName(line).toLowerCase(Locale.ROOT));
        // With no space after the name nothing is suggested, where the proxy would complete
        // command names; "tab cmd " passes one empty argument, so suggestions for the first word
        // are asked for.
        if (command == null || line.indexOf(' ') < 0) return List.of();
        Invocation invocation = new Invocation(console, arguments(line));
        if (!command.hasPermission(invocation)) return List.of();
        return command.suggestAsync(invocation).join();
    }

    private void fire(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (!method.isAnnotationPresent(Subscribe.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.setAccessible(true);
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    LOG.log(Level.SEVERE, "Couldn't pass " + event.getClass().getSimpleName() + " to " + listener.getClass().getName(), cause);
                }
            }
        }
    }

    private static String plainText(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent ? ((TextComponent) component).content() : "");
        for (Component child : component.children()) text.append(plainText(child));
        return text.toString();
    }

    private static String clicks(Component component) {
        StringBuilder text = new StringBuilder();
        if (component.clickEvent() != null) text.append(" [click: ").append(component.clickEvent().value()).append(']');
        for (Component child : component.children()) text.append(clicks(child));
        return text.toString();
    }

    // ProxyServer

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public ConsoleCommandSource getConsoleCommandSource() {
        return console;
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return players.stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst();
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return players.stream().filter(player -> player.getUsername().equalsIgnoreCase(username)).findFirst();
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return new ArrayList<>(players);
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return new ArrayList<>(servers.values());
    }

    // PluginManager

    @Override
    public void addToClasspath(Object plugin, Path path) {
        try {
            ((PluginLoader) plugin.getClass().getClassLoader()).add(path.toUri().toURL());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // EventManager

    @Override
    public void register(Object plugin, Object listener) {
        // The plugin argument is ignored, so listeners are not tracked per plugin as the proxy
        // tracks them.
        listeners.add(listener);
    }

    // CommandManager

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new Meta(alias);
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        // Only SimpleCommand is supported; a BrigadierCommand or RawCommand fails this cast, while
        // the proxy accepts all three.
        for (String alias : meta.getAliases()) commands.put(alias.toLowerCase(Locale.ROOT), (SimpleCommand) command);
    }

    @Override
    public void unregister(CommandMeta meta) {
        for (String alias : meta.getAliases()) commands.remove(alias.toLowerCase(Locale.ROOT));
    }

    // Scheduler

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        // The plugin is ignored; the proxy ties each task to the plugin that built it.
        return new Task(runnable);
    }

    /**
     * Timing runs on one timer thread; each run is handed to a worker thread, so a task may block.
     */
    private final class Task implements TaskBuilder, ScheduledTask {
        private final Runnable runnable;
        private long delay;
        private long repeat;
        private volatile TaskStatus status = TaskStatus.SCHEDULED;
        private volatile ScheduledFuture<?> future;

        private Task(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public TaskBuilder delay(long time, TimeUnit unit) {
            delay = unit.toMillis(time);
            return this;
        }

        @Override
        public TaskBuilder repeat(long time, TimeUnit unit) {
            repeat = unit.toMillis(time);
            return this;
        }

        @Override
        public ScheduledTask schedule() {
            Runnable start = () -> workers.execute(this::run);
            future = repeat > 0 ? timer.scheduleAtFixedRate(start, delay, repeat, TimeUnit.MILLISECONDS)
                    : timer.schedule(start, delay, TimeUnit.MILLISECONDS);
            if (status == TaskStatus.CANCELLED) future.cancel(false);
            return this;
        }

        private void run() {
            if (status != TaskStatus.SCHEDULED) return;
            try {
                runnable.run();
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Exception in task " + runnable, t);
            }
            if (repeat == 0 && status == TaskStatus.SCHEDULED) status = TaskStatus.FINISHED;
        }

        @Override
        public TaskStatus status() {
            return status;
        }

        @Override
        public void cancel() {
            if (status == TaskStatus.SCHEDULED) status = TaskStatus.CANCELLED;
            if (future != null) future.cancel(false);
        }
    }

    private static final class PluginLoader extends URLClassLoader {
        private PluginLoader(URL jar) {
            super(new URL[]{jar}, VelocityHost.class.getClassLoader());
        }

        private void add(URL url) {
            addURL(url);
        }
    }

    private static final class Meta implements CommandMeta, CommandMeta.Builder {
        private final List<String> aliases = new ArrayList<>();

        private Meta(String alias) {
            aliases.add(alias);
        }

        @Override
        public Collection<String> getAliases() {
            return aliases;
        }

        @Override
        public Builder aliases(String... more) {
            aliases.addAll(Arrays.asList(more));
            return this;
        }

        @Override
        public Builder plugin(Object plugin) {
            // The plugin is ignored here, while the proxy records it as the command's owner.
            return this;
        }

        @Override
        public CommandMeta build() {
            return this;
        }
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    /** A backend server, also serving as a player's connection to it. */
    private record Server(ServerInfo info) implements RegisteredServer, ServerConnection {
        @Override
        public ServerInfo getServerInfo() {
            return info;
        }
    }

    /** The console passes every permission check and prints messages without colours. */
    private static final class Console implements ConsoleCommandSource {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println(plainText(message));
        }
    }

    /** A player holds BeastTokens.Admin when joined with "admin", and no other permission. */
    private static final class HostPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private final Server server;
        private final boolean admin;

        private HostPlayer(String name, UUID uuid, Server server, boolean admin) {
            this.name = name;
            this.uuid = uuid;
            this.server = server;
            this.admin = admin;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            // Always present, since a host player is on its server from join onward; the proxy
            // returns empty while a player is not connected to one.
            return Optional.of(server);
        }

        @Override
        public boolean hasPermission(String permission) {
            return admin && permission.equals("BeastTokens.Admin");
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println("[" + name + "] " + AMPERSAND.serialize(message) + clicks(message));
        }
    }
}
