// Stand-in for the Velocity API: fired after a player has logged in to the proxy.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public final class PostLoginEvent {

    private final Player player;

    public PostLoginEvent(Player player) {
        // This stub stores a null player as is, while Velocity's constructor rejects null.
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
