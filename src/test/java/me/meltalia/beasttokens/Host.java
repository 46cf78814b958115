/*
 * Runs a proxy host in its own JVM for the tests and plays game servers over plain TCP. The
 * constructor builds a temporary working folder with the plugin jar, seeded libraries and a config
 * that points ProxySync and the web panel at free ports. Tests may then call set or add servers
 * before start launches the JVM and waits for its ready line. A daemon thread copies every output
 * line into lines, and send or mark moves a cursor so await only matches output after the last
 * command. Peers connect to the sync port; close ends them, kills the JVM and deletes the folder.
 */
package me.meltalia.beasttokens;

import static org.junit.jupiter.api.Assertions.fail;

import dev.dejvokep.boostedyaml.YamlDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test harness: one stand-in proxy host started the way the README does (its own JVM, a fresh
 * working folder holding plugins/BeastTokensProxy.jar), and plain TCP peers playing game servers.
 */
final class Host implements AutoCloseable {

    /** The two proxy hosts: class path folder under target/hosts, main class, plugin data folder. */
    enum Side {
        B("bungee", "me.meltalia.beasttokens.host.bungee.BungeeHost", "BeastTokensProxy"),
        V("velocity", "me.meltalia.beasttokens.host.velocity.VelocityHost", "beasttokensvelocity");

        final String dir;
        final String main;
        final String data;

        Side(String dir, String main, String data) {
            this.dir = dir;
            this.main = main;
            this.data = data;
        }
    }

    /**
     * The working directory, under which target/BeastTokensProxy.jar and target/hosts are
     * expected.
     */
    static final Path REPO = Path.of(System.getProperty("user.dir"));
    /**
     * The same Java installation as the test JVM.
     */
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    final Side side;
    final Path dir;
    final Path data;
    /**
     * Four ports picked once per Host: lobby and survival go into servers, syncPort and webPort
     * into the config.
     */
    final int lobby = freePort();
    final int survival = freePort();
    final int syncPort = freePort();
    final int webPort = freePort();
    /** Backend servers given to the host as name=host:port; a test may add more before start. */
    final List<String> servers = new ArrayList<>(List.of("lobby=127.0.0.1:" + lobby, "survival=127.0.0.1:" + survival));
    /**
     * Every output line of the host; also the monitor the reader thread notifies and await waits
     * on.
     */
    private final List<String> lines = new ArrayList<>();
    private final List<Peer> peers = new ArrayList<>();
    /**
     * Index in lines where await and sinceMark start looking.
     */
    private int mark;
    private Process process;
    private Thread reader;
    private PrintWriter stdin;

    /** Prepares the working folder, the seeded library folder and the default test config. */
    Host(Side side) throws IOException {
        this.side = side;
        // A fresh folder per Host, so tests share no config or data.
        dir = Files.createTempDirectory("btp-" + side);
        data = dir.resolve("plugins").resolve(side.data);
        Files.createDirectories(data);
        // Taken from target, so the plugin jar has to be built before the tests run.
        Files.copy(REPO.resolve("target/BeastTokensProxy.jar"), dir.resolve("plugins/BeastTokensProxy.jar"));
        // Copied from the local Maven repository into the data folder's libs, keeping the
        // repository path.
        seed("com/zaxxer/HikariCP/4.0.3/HikariCP-4.0.3.jar");
        if (side == Side.V) {
            // Only the V side gets the MySQL driver seeded.
            seed("mysql/mysql-connector-java/8.0.23/mysql-connector-java-8.0.23.jar");
        }
        set("ConfigVersion", 1, "Options.MySQL.Enabled", false, "Options.ProxySync.Ip", "127.0.0.1",
                "Options.ProxySync.Port", syncPort, "Options.WebInterfaceProxy.Enabled", false,
                "Options.WebInterfaceProxy.Port", webPort);
    }

    private void seed(String path) throws IOException {
        // maven.repo.local wins when set; otherwise ~/.m2/repository is used.
        Path repo = Path.of(System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository"));
        Path target = data.resolve("libs").resolve(path);
        Files.createDirectories(target.getParent());
        Files.copy(repo.resolve(path), target);
    }

    /** Sets route/value pairs in the data folder's config.yml and saves it. */
    void set(Object... routesAndValues) throws IOException {
        YamlDocument config = yaml("config.yml");
        // Read in pairs; an odd count throws ArrayIndexOutOfBoundsException and a non-String route
        // ClassCastException.
        for (int i = 0; i < routesAndValues.length; i += 2) {
            config.set((String) routesAndValues[i], routesAndValues[i + 1]);
        }
        config.save();
    }

    YamlDocument yaml(String file) throws IOException {
        // Each call loads the file again, so it shows the latest saved content.
        return YamlDocument.create(data.resolve(file).toFile());
    }

    /** Starts the host JVM and waits for `[host] ready`. */
    void start() throws IOException {
        // Marked first so the ready await ignores lines from any earlier run.
        mark();
        // The class path is every jar in target/hosts/<dir> through the '*' wildcard; server
        // entries follow the main class as program arguments.
        List<String> command = new ArrayList<>(List.of(JAVA, "-cp", REPO.resolve("target/hosts/" + side.dir) + File.separator + "*", side.main));
        command.addAll(servers);
        // stderr is merged into stdout so the reader sees both.
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Auto-flush makes each println reach the host at once.
        stdin = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    // Echoed with the side name so test logs show which host printed it.
                    System.out.println(side + "> " + line);
                    synchronized (lines) {
                        lines.add(line);
                        // Wakes any await blocked on the list.
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // The host is gone.
            }
        });
        reader.setDaemon(true);
        reader.start();
        // 40 seconds leave room for the JVM to start.
        await("[host] ready", 40);
    }

    /** Later awaits only look at lines printed from now on. */
    void mark() {
        synchronized (lines) {
            // Later awaits skip every line before this index.
            mark = lines.size();
        }
    }

    /** Marks, then sends one console line. */
    void send(String line) {
        mark();
        // Marked before sending so a quick reply is not missed.
        stdin.println(line);
    }

    /** Returns the first line since the mark holding text; fails with the whole output on timeout. */
    String await(String text, int seconds) {
        // Deadline in epoch millis; 10 seconds gives now + 10,000.
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (lines) {
            while (true) {
                // Scans from the mark again on each wake; lines are never removed, so two awaits
                // after one send can both match.
                for (int i = mark; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) {
                        return lines.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    // fail throws, which ends the loop.
                    fail("No output line with \"" + text + "\" within " + seconds + " s. Output:\n" + output());
                }
                try {
                    // wait releases the lock so the reader can add lines, and returns on notifyAll
                    // or when the time left runs out.
                    lines.wait(left);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Output since the mark. */
    String sinceMark() {
        synchronized (lines) {
            // The view is joined into a string while still locked.
            return String.join("\n", lines.subList(mark, lines.size()));
        }
    }

    String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    /** Sends `end` and waits for the JVM to exit and its output to be read. */
    void stop() throws InterruptedException {
        // The host is asked to end through its console; it gets 40 seconds before being killed.
        send("end");
        if (!process.waitFor(40, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("Host did not stop. Output:\n" + output());
        }
        // Gives the reader up to 5 seconds to take the last output.
        reader.join(5000);
    }

    Peer peer() throws IOException {
        return peer(syncPort);
    }

    /** Connects a game-server peer, retrying while the listener is not up yet. */
    Peer peer(int port) throws IOException {
        // Retries every 250 ms for up to 20 seconds, then rethrows the last failure.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            try {
                Peer peer = new Peer(new Socket("127.0.0.1", port));
                // Recorded so close can end it.
                peers.add(peer);
                return peer;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                sleep(250);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Peers are closed first, then the JVM is killed if it still runs.
        for (Peer peer : peers) {
            peer.close();
        }
        if (process != null && process.isAlive()) {
            process.destroyForcibly();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order deletes children before their folders.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    static int freePort() {
        // Port 0 lets the system choose; the socket closes on return, so the port is free but not
        // held.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isOpen(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The offline-mode UUID the hosts give a player. */
    static UUID uuid(String name) {
        // Type-3 UUID of "OfflinePlayer:" + name, compared in tests with the uuid field the proxy
        // sends.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A game server (Bukkit side) on the ProxySync socket: one text line per message. */
    static final class Peer implements AutoCloseable {
        private final Socket socket;
        private final PrintWriter out;
        private final List<String> lines = new ArrayList<>();
        /**
         * Set when the stream ends or fails; read under the lines lock.
         */
        private boolean closed;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            // Auto-flush so each line is sent at once.
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        synchronized (lines) {
                            lines.add(line);
                            lines.notifyAll();
                        }
                    }
                } catch (IOException ignored) {
                    // Reset by the proxy counts as closed too.
                }
                // Runs after end or error and wakes waiters, so awaitClosed returns.
                synchronized (lines) {
                    closed = true;
                    lines.notifyAll();
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void send(String line) {
            out.println(line);
        }

        /** Sends Connect;name and waits for connected;name (lower case). */
        Peer connect(String name) {
            send("Connect;" + name);
            // The reply is expected in lower case, e.g. Connect;Lobby waits for connected;lobby.
            await("connected;" + name.toLowerCase(), 15);
            return this;
        }

        /** Takes the first received line starting with prefix (other lines, e.g. ALIVE, stay). */
        String await(String prefix, int seconds) {
            long end = System.currentTimeMillis() + seconds * 1000L;
            synchronized (lines) {
                while (true) {
                    // Searches the whole queue, not only its head, and removes the match so it is
                    // not matched again.
                    for (int i = 0; i < lines.size(); i++) {
                        if (lines.get(i).startsWith(prefix)) {
                            return lines.remove(i);
                        }
                    }
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        // The message lists the lines still queued and whether the stream had
                        // ended.
                        fail("Peer got no line starting with \"" + prefix + "\" within " + seconds + " s; it got " + lines
                                + (closed ? " and was closed" : ""));
                    }
                    try {
                        lines.wait(left);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        /** Waits until the proxy ends the stream. */
        void awaitClosed(int seconds) {
            long end = System.currentTimeMillis() + seconds * 1000L;
            synchronized (lines) {
                // Returns at once when the stream has already ended.
                while (!closed) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        fail("Proxy did not close the peer within " + seconds + " s");
                    }
                    try {
                        lines.wait(left);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the socket makes the reader's readLine fail or end, which sets closed.
            socket.close();
        }
    }
}
