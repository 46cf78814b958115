/*
 * Holds a process-wide debug switch and writes debug lines only while it is on, through the plugin
 * logger once the constructor has stored the plugin, or to standard output before then.
 */
package me.meltalia.beasttokens.velocity.utils;

import lombok.Getter;
import lombok.Setter;

import me.meltalia.beasttokens.velocity.BeastTokensVelocity;

public class ServerUtils {

    @Getter
    @Setter
    private static boolean debug = false;
    private static BeastTokensVelocity pl;

    public ServerUtils(BeastTokensVelocity pl){
        ServerUtils.pl = pl;
    }

    public static void debug(String s){
        if(!debug) return;
        if(pl == null){
            System.out.println("[BeastTokensProxy Debug] "+s);
            return;
        }
        pl.getLogger().info("[Debug] "+s);
    }

}
