// Stand-in for the Velocity API: a connected player.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.Optional;
import java.util.UUID;

public interface Player extends CommandSource {

    String getUsername();

    UUID getUniqueId();

    /**
     * Empty while the player is not connected to a backend server.
     */
    Optional<ServerConnection> getCurrentServer();
}
