/*
 * Provides static chat and number helpers backed by state the constructor sets. The constructor
 * must run before formatNumber, warningLog or noPermission are used, because it stores the plugin
 * and builds tokenFormatter from config. sendMessage replaces %prefix%, then writes
 * colour-stripped text to the log for the console, or a coloured TextComponent to any other
 * sender.
 */
package me.meltalia.beasttokens.bungee.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.meltalia.beasttokens.bungee.BeastTokensBungee;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;

public class Utils {

    private static BeastTokensBungee pl;

    private static final Pattern PATTERN = Pattern
            .compile("&#[a-fA-F0-9]{6}");

    private static boolean decimalsAmountB = true;

    private static NumberFormat tokenFormatter;


    public Utils(BeastTokensBungee pl){
        Utils.pl = pl;

        decimalsAmountB = pl.getConfig().getBoolean("Options.DecimalAmount");

        if(decimalsAmountB) {
            // The pattern is prefixed with "#" and uses English symbols, giving a comma for
            // grouping and a dot for decimals whatever the JVM locale. For example, with the
            // default "###,##0.###", 1234.5678 prints as "1,234.567".
            tokenFormatter = new DecimalFormat("#" + pl.getConfig().getString("Options.BalanceFormat", "###,##0.###"), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        }else {
            // With the default "###,##0", 1234.9 prints as "1,234".
            tokenFormatter = new DecimalFormat("#" + pl.getConfig().getString("Options.BalanceFormat", "###,##0"), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        }
        // DOWN truncates toward zero instead of rounding, so -1.9 prints as "-1" without decimals.
        tokenFormatter.setRoundingMode(RoundingMode.DOWN);
    }

    public static String getPrefix(){
        return BeastTokensBungee.getInstance().getMessages().getString("Prefix");
    }

    public static void sendMessage(CommandSender sender, String s){
        s = s.replace("%prefix%",getPrefix());
        // This is an identity check against the proxy's console sender.
        if(sender == BeastTokensBungee.getInstance().getProxy().getConsole()){
            BeastTokensBungee.getInstance().getLogger().info(stripConsoleColors(s));
            return;
        }
        s = setColor(s);
        sender.sendMessage(new TextComponent(s));
    }

    public static void sendLog(String s){
        BeastTokensBungee.getInstance().getLogger().info(stripConsoleColors(s));
    }

    public static void warningLog(String message){
        pl.getProxy().getLogger().warning("[" + pl.getDescription().getName() + "] " + stripConsoleColors(message));
    }

    public static String setColor(String s){
        s = setHexColors(s);
        // Hex codes are converted first, then the remaining & codes are translated.
        return ChatColor.translateAlternateColorCodes('&',s);
    }

    public static String setHexColors(String s){
        Matcher matcher = PATTERN.matcher(s);

        // Each match replaces every occurrence of that code, and the string changes length, so the
        // matcher is rebuilt on the new string before searching again. For example, "&#FF0000Hi"
        // becomes the colour for "#FF0000" followed by "Hi".
        while (matcher.find()) {
            String color = s.substring(matcher.start(), matcher.end());

            s = s.replace(color, "" + ChatColor.of(color.replace("&", "")));

            matcher = PATTERN.matcher(s);
        }

        return s;
    }

    private static String stripConsoleColors(String s){
        // Both kinds of code are translated into section-sign codes first so stripColor can remove
        // them; a null result becomes "".
        String stripped = ChatColor.stripColor(setColor(s));
        return stripped == null ? "" : stripped;
    }

    public static boolean isDecimalsAllowed(){
        return decimalsAmountB;
    }

    public static String formatNumber(double number){
        return tokenFormatter.format(number);
    }

    /**
     * Accepts anything Double.parseDouble does, such as "1e3" or "NaN".
     */
    public static boolean isDouble(String v){
        try{
            Double.parseDouble(v);
            return true;
        }catch (NumberFormatException efr){
            return false;
        }
    }

    /**
     * "1.0" and values past int range such as "3000000000" return false.
     */
    public static boolean isInt(String v){
        try{
            Integer.parseInt(v);
            return true;
        }catch (NumberFormatException efr){
            return false;
        }
    }

    public void noPermission(CommandSender p){
        // Unlike sendMessage, & codes are translated before %prefix% is substituted and hex codes
        // are not handled, so & codes inside the prefix stay untranslated here.
        String s = ChatColor.translateAlternateColorCodes('&',pl.getMessages().getString("Player.NoPermission"));
        s = s.replace("%prefix%",getPrefix());
        p.sendMessage(s);
    }

}
