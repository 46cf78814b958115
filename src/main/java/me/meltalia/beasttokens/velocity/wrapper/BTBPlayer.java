/*
 * Identifies a player by UUID only, looking up the live Player from the proxy on each getPlayer
 * call.
 */
package me.meltalia.beasttokens.velocity.wrapper;

import com.velocitypowered.api.proxy.Player;

import java.util.UUID;

import me.meltalia.beasttokens.velocity.BeastTokensVelocity;

public class BTBPlayer {
    private UUID uuid;

    public BTBPlayer(Player p){
        this.uuid = p.getUniqueId();
    }

    public BTBPlayer(UUID uuid){
        this.uuid = uuid;
    }

    public Player getPlayer(){
        // Optional.get throws NoSuchElementException when no player with this UUID is connected.
        return BeastTokensVelocity.getInstance().getProxy().getPlayer(uuid).get();
    }

    public UUID getUUID(){
        return uuid;
    }
}
