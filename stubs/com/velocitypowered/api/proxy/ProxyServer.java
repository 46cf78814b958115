// Stand-in for the Velocity API: the proxy, as far as this project calls it.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {

    PluginManager getPluginManager();

    CommandManager getCommandManager();

    Scheduler getScheduler();

    EventManager getEventManager();

    ConsoleCommandSource getConsoleCommandSource();

    Optional<Player> getPlayer(UUID uuid);

    /**
     * Looks the player up by name, ignoring case.
     */
    Optional<Player> getPlayer(String username);

    Collection<Player> getAllPlayers();

    Collection<RegisteredServer> getAllServers();
}
