/*
 * Tracks connected players on the proxy: initPlayer records the name-to-UUID pair in the plugin's
 * user map and caches a BTBPlayer keyed by UUID, unloadPlayer drops that cache entry, and both
 * by-name lookups go through the user map rather than the cache.
 */
package me.meltalia.beasttokens.velocity.manager;

import com.velocitypowered.api.proxy.Player;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.meltalia.beasttokens.velocity.BeastTokensVelocity;
import me.meltalia.beasttokens.velocity.wrapper.BTBPlayer;

public class PlayerManager {
    private BeastTokensVelocity pl;
    private ConcurrentHashMap<UUID, BTBPlayer> list;
    public PlayerManager(BeastTokensVelocity pl) {
        this.pl = pl;
        this.list = new ConcurrentHashMap<>();
    }

    public void initPlayer(Player p){
        pl.getUserMap().addUser(p.getUsername(),p.getUniqueId());
        list.put(p.getUniqueId(), new BTBPlayer(p));
    }

    public void unloadPlayer(Player p){
        list.remove(p.getUniqueId());
    }

    public BTBPlayer getPlayerByName(String name){
        // Returns a fresh wrapper each call, not the one cached in list.
        return new BTBPlayer(pl.getUserMap().getUUID(name));
    }

    public UUID getUUIDByName(String name){
        return pl.getUserMap().getUUID(name);
    }
}
