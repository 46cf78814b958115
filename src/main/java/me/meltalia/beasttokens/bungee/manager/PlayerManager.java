/*
 * Tracks the players currently on the proxy as wrappers keyed by UUID, alongside the plugin's
 * shared name-to-UUID user map. initPlayer records the name mapping first, then stores a wrapper,
 * then has the sync manager forward the player to its socket handlers. unloadPlayer drops only the
 * wrapper and leaves the name mapping in place. Name lookups never consult the loaded list; they
 * read the user map.
 */
package me.meltalia.beasttokens.bungee.manager;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.meltalia.beasttokens.bungee.BeastTokensBungee;
import me.meltalia.beasttokens.bungee.wrapper.BTBPlayer;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class PlayerManager {

    private BeastTokensBungee pl;
    private ConcurrentHashMap<UUID, BTBPlayer> list;

    public PlayerManager(BeastTokensBungee pl){
        this.pl = pl;
        list = new ConcurrentHashMap<>();
    }

    public void initPlayer(ProxiedPlayer p){
        pl.getUserMap().addUser(p.getName(),p.getUniqueId());
        list.put(p.getUniqueId() , new BTBPlayer(p));
        pl.getSyncManager().forwardUserMap(p);
    }

    public void unloadPlayer(ProxiedPlayer p){
        list.remove(p.getUniqueId());
    }

    public BTBPlayer getPlayerByName(String name){
        // Builds a new wrapper on every call rather than returning the stored one, so it also
        // works for names of players who are not online.
        return new BTBPlayer(pl.getUserMap().getUUID(name));
    }

    public UUID getUUIDByName(String name){
        return pl.getUserMap().getUUID(name);
    }

}
