/*
 * Registers itself with the proxy event manager when constructed and, once each player has logged
 * in to the proxy, passes that player to the player manager for setup.
 */
package me.meltalia.beasttokens.velocity.listener;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.proxy.Player;

import me.meltalia.beasttokens.velocity.BeastTokensVelocity;

public class JoinListener {
    BeastTokensVelocity pl;

    public JoinListener(BeastTokensVelocity pl) {
        this.pl = pl;
        pl.getProxy().getEventManager().register(pl, this);
    }

    @Subscribe
    public void join(PostLoginEvent e){
        Player p = e.getPlayer();
        pl.getPlayerManager().initPlayer(p);
    }

}
