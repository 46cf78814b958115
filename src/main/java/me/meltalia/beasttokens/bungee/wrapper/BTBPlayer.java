/*
 * Wraps a player's UUID, and getPlayer looks the connected player up again on each call, so a
 * wrapper outlives the connection and then yields whatever the proxy returns.
 */
package me.meltalia.beasttokens.bungee.wrapper;

import java.util.UUID;

import me.meltalia.beasttokens.bungee.BeastTokensBungee;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class BTBPlayer {

    private UUID u;

    public BTBPlayer(ProxiedPlayer p){
        u = p.getUniqueId();
    }

    public BTBPlayer(UUID u){
        this.u = u;
    }


    public ProxiedPlayer getPlayer(){
        return BeastTokensBungee.getInstance().getProxy().getPlayer(u);
    }

    public UUID getUUID(){
        return u;
    }

}
