/*
 * Registers itself with the proxy's plugin manager when constructed, so creating it once is
 * enough. After each login it hands the player to the player manager's initPlayer.
 */
package me.meltalia.beasttokens.bungee.listener;

import me.meltalia.beasttokens.bungee.BeastTokensBungee;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class JoinListener implements Listener {

    BeastTokensBungee pl;


    public JoinListener(BeastTokensBungee pl) {
        this.pl = pl;
        pl.getProxy().getPluginManager().registerListener(pl, this);
    }

    @EventHandler
    public void join(PostLoginEvent e) {
        ProxiedPlayer p = e.getPlayer();
        pl.getPlayerManager().initPlayer(p);

    }


}
