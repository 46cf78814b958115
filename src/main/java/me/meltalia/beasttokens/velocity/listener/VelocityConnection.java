/*
 * Runs the proxy-side listener. One scheduled task binds a server socket and accepts connections
 * in a loop, creating one Handeler per accepted socket. The handler map held here is shared by all
 * of them so they can find each other by lowercase server name. onShutdown ends the loop by
 * closing the server socket and then tears down every handler.
 */
package me.meltalia.beasttokens.velocity.listener;

import com.velocitypowered.api.scheduler.ScheduledTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import me.meltalia.beasttokens.velocity.BeastTokensVelocity;

public class VelocityConnection {
    private final BeastTokensVelocity pl;
    private ConcurrentHashMap<String, Handeler> handlersList;
    private ServerSocket ss;
    private ScheduledTask scheduledTask;
    private volatile boolean shuttingDown;

    public VelocityConnection(BeastTokensVelocity pl) {
        this.pl = pl;
        // Created before the enabled check, so getHandlers never returns null even when the
        // listener is off.
        handlersList = new ConcurrentHashMap<>();
        if (!pl.isProxySyncEnabled()) {
            pl.getLogger().info("ProxySync socket listener is disabled at Options.ProxySync.Enabled.");
            return;
        }
        try {
            onStart();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onStart() throws IOException {
        shuttingDown = false;
        // Scheduled once without repeat. The task blocks in accept for the life of the listener,
        // so it runs on a scheduler thread rather than the caller's.
        scheduledTask = pl.getProxy().getScheduler().buildTask(pl, () -> {
            try {
                String bindIp = pl.getProxySyncIp();
                int port = pl.getProxySyncPort();
                // With no configured address it binds on all interfaces; 50 is the backlog of
                // pending connections.
                if (bindIp != null) {
                    InetAddress bindAddr = InetAddress.getByName(bindIp);
                    ss = new ServerSocket(port, 50, bindAddr);
                } else {
                    ss = new ServerSocket(port);
                }

                Socket s = null;
                pl.getUtils().sendMessage(pl.getProxy().getConsoleCommandSource(),
                        "&a%prefix% &2Socket listener enabled on &f" + ss.getInetAddress().getHostAddress() + ":" + ss.getLocalPort() + "&2!");
                while (!shuttingDown && ss != null && !ss.isClosed()) {
                    s = ss.accept();
                    // Each handler starts its own tasks and enters the map only after its server
                    // sends a name, so nothing is stored here.
                    new Handeler(pl, s);
                }
            } catch (SocketException e) {
                // Closing the server socket in onShutdown makes accept throw a SocketException,
                // which is expected and not printed.
                if (!shuttingDown && (ss == null || !ss.isClosed())) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                if (!shuttingDown) {
                    e.printStackTrace();
                }
            }
        }).schedule();
    }

    public ConcurrentHashMap<String, Handeler> getHandlers() {
        return handlersList;
    }

    public void onShutdown() {
        // Set first so the accept loop and the handlers treat the closes that follow as intended.
        shuttingDown = true;
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
        try {
            if (ss != null && !ss.isClosed()) {
                ss.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Iterates over a copy because handlers remove themselves from the map when their
        // connection fails.
        for (Handeler h : new ArrayList<>(getHandlers().values())) {
            try {
                h.shutdown();
                if (!h.socket.isClosed()) {
                    h.socket.shutdownOutput();
                    h.socket.close();
                }
            } catch (IOException e) {
                if (!shuttingDown) {
                    e.printStackTrace();
                }
            }
        }
    }
}
