/*
 * Runs an optional TCP listener for proxy synchronisation, started only when the plugin reports it
 * enabled. onStart binds a server socket inside an async scheduler task and hands each accepted
 * connection to a Handeler run on a thread pool. Handlers held in handlersList receive
 * forwardUserMap calls for each player. onShutdown stops the pool and closes handler sockets and
 * the server socket, and reload runs onShutdown before starting again with an empty handler map.
 */
package me.meltalia.beasttokens.bungee.manager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.meltalia.beasttokens.bungee.BeastTokensBungee;
import me.meltalia.beasttokens.bungee.listener.Handeler;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class SyncManager {

    private BeastTokensBungee pl;
    private ConcurrentHashMap<String, Handeler> handlersList;
    private ServerSocket ss;
    private ExecutorService pool;

    public SyncManager(BeastTokensBungee pl){
        this.pl = pl;
        handlersList = new ConcurrentHashMap<>();

        // When disabled, onStart never runs, so ss and pool stay null; onShutdown checks for that.
        if (!pl.isProxySyncEnabled()){
            pl.getLogger().info("ProxySync socket listener is disabled at Options.ProxySync.Enabled.");
            return;
        }

        try {
            onStart();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    public void onStart() throws IOException{
        // The accept loop blocks, so it runs on a scheduler thread and the constructor returns at
        // once; bind failures are therefore caught inside run and never reach the caller's catch.
        pl.getProxy().getScheduler().runAsync(pl, new Runnable() {
            @Override
            public void run() {
                pool = Executors.newFixedThreadPool(999);
                try {
                    final int port = pl.getProxySyncPort();
                    String bindIp = pl.getProxySyncIp();
                    // A configured address binds only that interface, with a backlog of 50;
                    // otherwise the socket listens on all interfaces.
                    if(bindIp != null) {
                        ss = new ServerSocket(port, 50, InetAddress.getByName(bindIp));
                    } else {
                        ss = new ServerSocket(port);
                    }
                    Socket client = null;
                    pl.getUtils().sendMessage(pl.getProxy().getConsole(), "%prefix% &2Socket listener enabled on &f" + ss.getInetAddress().getHostAddress() + ":" + ss.getLocalPort() + "&2! ");
                    // The loop only exits when accept throws, which is how closing ss in
                    // onShutdown ends it.
                    while (true) {
                        client = ss.accept();
                        Handeler worker = new Handeler(pl, client);
                        pool.execute(worker);
                    }
                }catch(IOException e) {
                    // Closing ss makes accept throw, which is expected during shutdown, so the
                    // trace is printed only when binding failed (ss null) or the socket is still
                    // open.
                    if (ss == null || !ss.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Returns the live map, not a copy, so callers see and change the same entries this class
     * iterates.
     */
    public ConcurrentHashMap<String, Handeler> getHandlers(){
        return handlersList;
    }

    public void forwardUserMap(ProxiedPlayer p){
        // With no handlers registered this loop does nothing.
        for (Handeler h : getHandlers().values()){
            h.forwardUserMap(p);
        }
    }

    /**
     * Shuts each handler's output before closing its socket so the peer sees end of stream.
     * Closing ss also ends the accept loop, and the handler pool's threads end with it.
     */
    public void onShutdown(){
        if (pool != null) {
            pool.shutdown();
        }
        for (Handeler h : getHandlers().values()){
            try {
                h.client.shutdownOutput();
                h.client.close();
                h.shutdown();
            }catch (IOException e){

            }
        }
        try {
            if (ss != null && !ss.isClosed()) {
                ss.close();
            }
        } catch (IOException e){

        }
    }

    public void reload(){
        onShutdown();

        // A fresh map is installed after shutdown so the closed handlers no longer receive
        // forwardUserMap calls.
        handlersList = new ConcurrentHashMap<>();

        if (!pl.isProxySyncEnabled()){
            pl.getLogger().info("ProxySync socket listener is disabled at Options.ProxySync.Enabled.");
            return;
        }

        try {
            onStart();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

}
