/*
 * Static helpers for chat and console output and for number parsing and formatting. The
 * constructor must run first: it stores the plugin and builds the shared token formatter from the
 * config, which formatNumber and noPermission rely on. Messages are colored by turning "&#rrggbb"
 * and "&" codes into section-sign codes; players receive them parsed into a Component, while the
 * console and the log methods get the same text with every color code removed.
 */
package me.meltalia.beasttokens.velocity.utils;

import com.velocitypowered.api.command.CommandSource;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.meltalia.beasttokens.velocity.BeastTokensVelocity;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public class Utils {

    private static BeastTokensVelocity pl;
    private static final Pattern PATTERN = Pattern.compile("&#[a-fA-F0-9]{6}");
    private static final Pattern SECTION_HEX_PATTERN = Pattern.compile("(?i)§x(§[0-9a-f]){6}");
    private static final Pattern SECTION_COLOR_PATTERN = Pattern.compile("(?i)§[0-9a-fk-or]");
    private static boolean decimalsAmountB = true;
    private static NumberFormat tokenFormatter;


    public Utils(BeastTokensVelocity pl){
        Utils.pl = pl;
        decimalsAmountB = pl.getConfig().getBoolean("Options.DecimalAmount");
        if (decimalsAmountB) {
            // The pattern is the config's BalanceFormat with a leading "#"; with the default it
            // becomes "####,##0.###", so 1234.5678 formats as "1,234.567" because
            // RoundingMode.DOWN truncates instead of rounding.
            tokenFormatter = new DecimalFormat("#" + pl.getConfig().getString("Options.BalanceFormat", "###,##0.###"), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        } else {
            tokenFormatter = new DecimalFormat("#" + pl.getConfig().getString("Options.BalanceFormat", "###,##0"), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        }
        tokenFormatter.setRoundingMode(RoundingMode.DOWN);
    }

    public static String getPrefix(){
        return BeastTokensVelocity.getInstance().getMessages().getString("Prefix");
    }

    public static void sendMessage(CommandSource sender, String s){
        s = s.replace("%prefix%",getPrefix());
        // The console source is matched by identity and gets plain text through the logger; every
        // other source is sent a parsed Component as an Audience.
        if(sender == BeastTokensVelocity.getInstance().getProxy().getConsoleCommandSource()){
            BeastTokensVelocity.getInstance().getLogger().info(stripConsoleColors(s));
            return;
        }
        Audience player = sender;
        Component parsed = Legacy.SERIALIZER.deserialize(setColor(s));
        player.sendMessage(parsed);
    }

    public static void sendLog(String s){
        BeastTokensVelocity.getInstance().getLogger().info(stripConsoleColors(s));
    }

    public static void warningLog(String message) {
        BeastTokensVelocity.getInstance().getLogger().warning("[BeastTokensProxy] " + stripConsoleColors(message));
    }

    public static String setColor(String s){
        s = setHexColors(s);
        return s.replace("&","§");
    }

    // Turns "&#rrggbb" into the section-sign form "§x§r§r§g§g§b§b"
    public static String setHexColors(String s) {
        Matcher match = PATTERN.matcher(s);
        while (match.find()) {
            String color = s.substring(match.start(), match.end());
            StringBuilder replacement = new StringBuilder("§x");
            for (char c : color.substring(2).toCharArray()) {
                replacement.append('§').append(c);
            }
            s = s.replace(color, replacement.toString());
            // The matcher is rebuilt because s has changed; String.replace converts every copy of
            // the same color at once, and no replacement contains "&#", so the loop ends.
            match = PATTERN.matcher(s);
        }
        return s;
    }

    private static String stripConsoleColors(String s) {
        String stripped = setColor(s);
        // Hex sequences go first because SECTION_COLOR_PATTERN does not match "§x", so stripping
        // single codes first would leave "§x" behind.
        stripped = SECTION_HEX_PATTERN.matcher(stripped).replaceAll("");
        stripped = SECTION_COLOR_PATTERN.matcher(stripped).replaceAll("");
        return stripped;
    }

    public static boolean isDecimalsAllowed(){
        return decimalsAmountB;
    }
    public static String formatNumber(double number) {
        return tokenFormatter.format(number);
    }

    /**
     * Double.parseDouble also accepts forms such as "NaN", "Infinity" and "1e3", so these count as
     * doubles; a null value ends in NullPointerException rather than false.
     */
    public static boolean isDouble(String value) {

        try {

            Double.parseDouble(value);

            return true;


        } catch (NumberFormatException efr) {

            return false;

        }

    }



    /**
     * Values outside the int range, such as "2147483648", return false, as do decimals like "1.0".
     */
    public static boolean isInt(String value) {

        try {

            Integer.parseInt(value);

            return true;


        } catch (NumberFormatException efr) {

            return false;

        }

    }
    public void noPermission(CommandSource p) {
        String s = pl.getMessages().getString("Player.NoPermission");
        sendMessage(p,s);
    }

}
