/*
 * Holds a static debug switch and a plugin reference that the constructor sets for every later
 * debug call.
 */
package me.meltalia.beasttokens.bungee.utils;

import lombok.Getter;
import lombok.Setter;

import me.meltalia.beasttokens.bungee.BeastTokensBungee;

public class BCServerUtils {

    private static BeastTokensBungee pl;
    @Getter @Setter
    private static boolean debug = false;

    public BCServerUtils(BeastTokensBungee pl){
        BCServerUtils.pl = pl;
    }

    public static void debug(String s){
        if (!debug)return;
        // Before any instance is constructed there is no plugin logger, so output falls back to
        // stdout.
        if (pl == null){
            System.out.println("[BeastTokensProxy Debug] " + s);
            return;
        }
        pl.getLogger().info("[Debug] " + s);
    }

}
