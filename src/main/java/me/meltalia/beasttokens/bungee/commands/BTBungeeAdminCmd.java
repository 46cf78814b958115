/*
 * Implements the proxy admin command. It checks the sender's permission, then chooses a branch
 * from the first argument: plugin reload, debug toggling, web panel control, currency registry
 * management, balance changes or balance lookups. Balance commands find the player among online
 * proxy players, the UserMap or a raw UUID, pick a connected sync handler, and send it one
 * semicolon-separated line. Lookups are asynchronous: a random request id is stored in a
 * concurrent map, the reply comes back through handleProxyAdminBalanceResponse, and a 15-second
 * scheduled task reports any request still unanswered. Tab completion follows the same argument
 * positions and keywords as execute.
 */
package me.meltalia.beasttokens.bungee.commands;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.meltalia.beasttokens.bungee.BeastTokensBungee;
import me.meltalia.beasttokens.bungee.listener.Handeler;
import me.meltalia.beasttokens.bungee.utils.BCServerUtils;
import me.meltalia.beasttokens.bungee.utils.Utils;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

/**
 * Registered with a name, permission and aliases passed to the Bungee Command base, and implements
 * TabExecutor so this one object also supplies completions.
 */
public class BTBungeeAdminCmd extends Command implements TabExecutor {

    private final BeastTokensBungee pl;
    /**
     * Maps a request id string to the sender waiting for a balance reply. The entry is added by
     * handleBalanceLookupCommand and removed either by the reply handler or by the timeout task,
     * which can run on different threads. Because ConcurrentHashMap.remove is atomic, only one of
     * them gets the entry and reports to the sender.
     */
    private final Map<String, PendingBalanceLookup> pendingBalanceLookups = new ConcurrentHashMap<String, PendingBalanceLookup>();

    public BTBungeeAdminCmd(BeastTokensBungee pl, String command, String permission, String... aliases) {
        super(command, permission, aliases);
        this.pl = pl;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The permission gate comes before any argument parsing, so senders without permission
        // never see usage text or completions.
        if (!hasAdminPermission(sender)) {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &cYou don't have permission for this command.");
            return;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return;
        }

        // Single-word forms. A bare "shopweb" or "debug" still goes to its handler, which then
        // reports status or toggles debug.
        if (args.length == 1) {
            if (args[0].equalsIgnoreCase("reload")) {
                try {
                    pl.reloadPlugin();
                    BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &aBeastTokensProxy fully reloaded.");
                } catch (RuntimeException exception) {
                    BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &cBeastTokensProxy reload failed: " + exception.getMessage());
                }
                return;
            }
            if (args[0].equalsIgnoreCase("shopweb")
                    || args[0].equalsIgnoreCase("web")
                    || args[0].equalsIgnoreCase("panel")) {
                handleShopWebCommand(sender, args);
                return;
            }
            if (args[0].equalsIgnoreCase("debug")) {
                handleDebugCommand(sender, args);
                return;
            }
        }

        // Two-word debug and shopweb forms. With three or more words these fall through and end at
        // the help text unless another branch matches.
        if (args.length == 2 && args[0].equalsIgnoreCase("debug")) {
            handleDebugCommand(sender, args);
            return;
        }

        if (args.length == 2
                && (args[0].equalsIgnoreCase("shopweb")
                || args[0].equalsIgnoreCase("web")
                || args[0].equalsIgnoreCase("panel"))) {
            handleShopWebCommand(sender, args);
            return;
        }

        // Currency subcommands take any number of arguments and do their own checks.
        if (args[0].equalsIgnoreCase("currency") || args[0].equalsIgnoreCase("currencies")) {
            handleCurrencyCommand(sender, args);
            return;
        }

        // "balance" or "bal" means a read-only lookup, while add, remove and set change a balance.
        // Any other word, including "reload" with extra arguments, shows the help.
        if (isBalanceLookupAction(args[0])) {
            handleBalanceLookupCommand(sender, args);
            return;
        }

        if (isBalanceAction(args[0])) {
            handleBalanceCommand(sender, args);
            return;
        }

        sendHelp(sender);
    }

    private void handleBalanceLookupCommand(CommandSender sender, String[] args) {
        // Accepts only "balance <player>" or "balance <player> <currency>", which is 2 or 3 words
        // in total.
        if (args.length < 2 || args.length > 3) {
            sendBalanceLookupUsage(sender);
            return;
        }

        TargetPlayer target = resolveTarget(args[1]);
        if (target == null) {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender,
                    "%prefix% &cPlayer &b" + args[1] + " &cwas not found in proxy online players or UserMap.");
            return;
        }

        // Prefers the handler for the server the player is currently on, and otherwise uses any
        // connected handler.
        final Handeler handeler = selectHandler(target);
        if (handeler == null) {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &cNo Bukkit server is connected to ProxySync.");
            return;
        }

        // "-" marks a player found only by UUID with no known name, so such a name is neither
        // stored nor sent. A real name is added to the proxy UserMap and sent as a UserMap line on
        // the same handler, before the request line.
        if (target.name != null && !target.name.trim().isEmpty() && !target.name.equals("-")) {
            pl.getUserMap().addUser(target.name, target.uuid);
            handeler.sendLine("UserMap;" + cleanPart(target.name, "-") + ";" + target.uuid);
        }

        // With no currency argument the request carries "default" and the chat reply says "default
        // currency".
        final String currencyId = args.length >= 3 ? args[2] : null;
        // The random request id is echoed back in the reply, which is how the reply finds its
        // pending entry.
        final String requestId = UUID.randomUUID().toString();
        pendingBalanceLookups.put(requestId, new PendingBalanceLookup(sender, target.getDisplayName(), cleanPart(currencyId, "default")));
        // Wire format is proxyadmin;balance;<currency>;<uuid>;<name>;<requestId>;<sender>. Each
        // free-text field passes through cleanPart, which strips semicolons so a value cannot add
        // extra fields. Example: no currency and an unknown name give
        // proxyadmin;balance;default;<uuid>;-;<id>;<sender>.
        handeler.sendLine("proxyadmin;balance;"
                + cleanPart(currencyId, "default") + ";"
                + target.uuid + ";"
                + cleanPart(target.getSocketName(), "-") + ";"
                + requestId + ";"
                + cleanPart(sender.getName(), "Proxy"));

        String serverName = handeler.getServerName() == null ? "connected-server" : handeler.getServerName();
        String currencyName = currencyId == null ? "default currency" : currencyId;
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender,
                "%prefix% &eBalance lookup requested from &b" + serverName
                        + " &efor &b" + target.getDisplayName() + " &7(" + currencyName + "&7)&e.");

        // The timeout is never cancelled. If the reply has already removed the entry, remove
        // returns null here and nothing is sent.
        pl.getProxy().getScheduler().schedule(pl, new Runnable() {
            @Override
            public void run() {
                PendingBalanceLookup pending = pendingBalanceLookups.remove(requestId);
                if (pending != null) {
                    BeastTokensBungee.getInstance().getUtils().sendMessage(pending.sender,
                            "%prefix% &cBalance lookup for &b" + pending.targetName
                                    + " &ctimed out. Make sure a Bukkit server is connected to ProxySync.");
                }
            }
        }, 15L, TimeUnit.SECONDS);
    }

    /**
     * Expects at least 8 fields: [1] request id, [2] success flag, [3] Base64 currency, [4] uuid,
     * [5] Base64 name, [6] Base64 balance, [7] Base64 message. A shorter line returns before
     * touching the map, so the timeout task will report that request. An unknown or already
     * timed-out id is ignored.
     */
    public void handleProxyAdminBalanceResponse(String[] args) {
        if (args.length < 8) {
            return;
        }

        String requestId = args[1];
        PendingBalanceLookup pending = pendingBalanceLookups.remove(requestId);
        if (pending == null) {
            return;
        }

        // Boolean.parseBoolean is true only for the text "true" in any letter case, so any other
        // value is treated as a failure.
        boolean success = Boolean.parseBoolean(args[2]);
        // decodeBase64 returns an empty string for invalid input, and the fallbacks below then use
        // the values stored when the request was made.
        String currencyId = decodeBase64(args[3]);
        String uuid = args[4];
        String targetName = decodeBase64(args[5]);
        String balance = decodeBase64(args[6]);
        String message = decodeBase64(args[7]);

        // An empty name or "-" from the server falls back to the display name captured at request
        // time, which may be the UUID string.
        String displayName = (targetName == null || targetName.trim().isEmpty() || targetName.equals("-"))
                ? pending.targetName
                : targetName;
        String currencyName = (currencyId == null || currencyId.trim().isEmpty())
                ? pending.currencyName
                : currencyId;

        if (success) {
            BeastTokensBungee.getInstance().getUtils().sendMessage(pending.sender,
                    "%prefix% &b" + displayName + " &ehas &b" + balance + " &e" + currencyName + "&e. &7(" + uuid + ")");
        } else {
            // A blank failure message becomes "Unknown error." so the sender always sees some
            // reason.
            String reason = message == null || message.trim().isEmpty() ? "Unknown error." : message;
            BeastTokensBungee.getInstance().getUtils().sendMessage(pending.sender,
                    "%prefix% &cBalance lookup failed for &b" + displayName + "&c: " + reason);
        }
    }

    private void handleBalanceCommand(CommandSender sender, String[] args) {
        // Takes the action, player and amount, then at most two extra words: an optional currency
        // id and an optional "-s"/"silent" flag, in either order.
        if (args.length < 3 || args.length > 5) {
            sendBalanceUsage(sender);
            return;
        }
        if (!Utils.isDouble(args[2])) {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, pl.getMessages().getString("Player.NotNumber"));
            return;
        }
        // Zero passes; only negatives are rejected.
        double amount = Double.parseDouble(args[2]);
        if (amount < 0) {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &cYou can't use negative amount.");
            return;
        }

        String currencyId = null;
        boolean silent = false;
        // Example: "add Steve 5 -s gems" gives silent=true and currency "gems". "add Steve 5 gems
        // coins" finds a second currency word and prints the usage instead.
        for (int i = 3; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-s") || args[i].equalsIgnoreCase("silent")) {
                silent = true;
                continue;
            }
            if (currencyId != null) {
                sendBalanceUsage(sender);
                return;
            }
            currencyId = args[i];
        }

        TargetPlayer target = resolveTarget(args[1]);
        if (target == null) {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender,
                    "%prefix% &cPlayer &b" + args[1] + " &cwas not found in proxy online players or UserMap.");
            return;
        }

        Handeler handeler = selectHandler(target);
        if (handeler == null) {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &cNo Bukkit server is connected to ProxySync.");
            return;
        }

        // Same UserMap registration and push as in the lookup path, sent on the chosen handler
        // before the proxyadmin line.
        if (target.name != null && !target.name.trim().isEmpty() && !target.name.equals("-")) {
            pl.getUserMap().addUser(target.name, target.uuid);
            handeler.sendLine("UserMap;" + cleanPart(target.name, "-") + ";" + target.uuid);
        }

        // Lowercases the action for the wire ("ADD" becomes "add"). The line is
        // proxyadmin;<action>;<currency>;<uuid>;<name>;<amount>;<silent>;<sender>. The amount is
        // appended as a Java double, so 5 is sent as "5.0", and silent as "true" or "false".
        String action = args[0].toLowerCase(Locale.ENGLISH);
        handeler.sendLine("proxyadmin;"
                + action + ";"
                + cleanPart(currencyId, "default") + ";"
                + target.uuid + ";"
                + cleanPart(target.getSocketName(), "-") + ";"
                + amount + ";"
                + silent + ";"
                + cleanPart(sender.getName(), "Proxy"));

        String serverName = handeler.getServerName() == null ? "connected-server" : handeler.getServerName();
        String currencyName = currencyId == null ? "default currency" : currencyId;
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender,
                "%prefix% &eProxy request sent to &b" + serverName + "&e: &b" + action + " "
                        + Utils.formatNumber(amount) + " " + currencyName + " &efor &b" + target.getDisplayName() + "&e.");
    }

    /**
     * Resolution order is: online player by name, online player by UUID string, UserMap by name,
     * then any valid UUID string with its name looked up in the UserMap or "-". Only an online
     * match records a server name, which selectHandler uses. Returns null when nothing matches.
     */
    private TargetPlayer resolveTarget(String input) {
        ProxiedPlayer online = pl.getProxy().getPlayer(input);
        if (online == null) {
            UUID uuid = parseUuid(input);
            if (uuid != null) {
                online = pl.getProxy().getPlayer(uuid);
            }
        }
        if (online != null) {
            return new TargetPlayer(online.getName(), online.getUniqueId(), getPlayerServerName(online));
        }

        // A UserMap name whose UUID is null returns null here, without going on to the UUID-string
        // step.
        if (pl.getUserMap().isExists(input)) {
            UUID uuid = pl.getUserMap().getUUID(input);
            return uuid == null ? null : new TargetPlayer(input, uuid, null);
        }

        UUID uuid = parseUuid(input);
        if (uuid != null) {
            String knownName = pl.getUserMap().getName(uuid);
            return new TargetPlayer(knownName == null ? "-" : knownName, uuid, null);
        }
        return null;
    }

    /**
     * Handler keys are lowercase server names, so a player on "Lobby" is looked up under "lobby".
     * If that key is missing, the first non-null handler in the map's iteration order is used.
     * Returns null only when no handler is connected.
     */
    private Handeler selectHandler(TargetPlayer target) {
        if (target.serverName != null) {
            Handeler handeler = pl.getSyncManager().getHandlers().get(target.serverName.toLowerCase(Locale.ENGLISH));
            if (handeler != null) {
                return handeler;
            }
        }
        for (Handeler handeler : pl.getSyncManager().getHandlers().values()) {
            if (handeler != null) {
                return handeler;
            }
        }
        return null;
    }

    private String getPlayerServerName(ProxiedPlayer player) {
        // A player who is not yet connected to a backend server has no server info, which gives
        // null and leaves handler choice to the fallback.
        if (player == null || player.getServer() == null || player.getServer().getInfo() == null) {
            return null;
        }
        return player.getServer().getInfo().getName();
    }

    private void sendHelp(CommandSender sender) {
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &e/BTP add <player> <amount> [currency_id] [-s]");
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &e/BTP remove <player> <amount> [currency_id] [-s]");
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &e/BTP set <player> <amount> [currency_id] [-s]");
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &e/BTP balance <player> [currency_id]");
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &e/BTP currencies");
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &e/BTP currency <info|add|remove|refresh|reload>");
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &e/BTP shopweb [status|start|stop]");
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &e/BTP debug [on|off|status|test]");
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &e/BTP reload");
    }

    private void sendBalanceUsage(CommandSender sender) {
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &cUsage: /BTP <add|remove|set> <player> <amount> [currency_id] [-s]");
    }

    private void sendBalanceLookupUsage(CommandSender sender) {
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &cUsage: /BTP balance <player> [currency_id]");
    }

    private boolean hasAdminPermission(CommandSender sender) {
        // The console always passes. For anyone else, any one of the three permission nodes is
        // enough.
        return sender == pl.getProxy().getConsole()
                || sender.hasPermission("BeastTokens.Admin")
                || sender.hasPermission("BeastTokens.admin")
                || sender.hasPermission("BeastTokens.Proxy.Admin");
    }

    private void handleDebugCommand(CommandSender sender, String[] args) {
        // With no second word the mode is empty, which flips the current debug state below.
        String mode = args.length >= 2 ? args[1].toLowerCase(Locale.ENGLISH) : "";
        if (mode.equals("status")) {
            sendDebugState(sender);
            return;
        }
        if (mode.equals("test")) {
            BCServerUtils.debug("Debug test message from /BeastTokensProxy debug test.");
            sendDebugState(sender);
            return;
        }

        boolean value;
        // Accepts several synonyms for each state. An unrecognised word prints the usage and
        // leaves debug unchanged.
        if (mode.equals("on") || mode.equals("enable") || mode.equals("enabled") || mode.equals("true")) {
            value = true;
        } else if (mode.equals("off") || mode.equals("disable") || mode.equals("disabled") || mode.equals("false")) {
            value = false;
        } else if (mode.isEmpty()) {
            value = !BCServerUtils.isDebug();
        } else {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender,
                    "%prefix% &cUsage: /BTP debug [on|off|status|test]");
            return;
        }

        BCServerUtils.setDebug(value);
        sendDebugState(sender);
        // A confirmation message goes to the debug log only when debug has just been turned on.
        if (value) {
            BCServerUtils.debug("Debug test message from /BeastTokensProxy debug. Future ProxySync socket events will be logged.");
        }
    }

    /**
     * Reports the state to the sender and also writes it to the proxy logger, so the console log
     * records each change.
     */
    private void sendDebugState(CommandSender sender) {
        String state = BCServerUtils.isDebug() ? "&aenabled" : "&cdisabled";
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &eProxy debug is " + state + "&e.");
        pl.getLogger().info("Proxy debug is " + (BCServerUtils.isDebug() ? "enabled" : "disabled") + ".");
    }

    private void handleShopWebCommand(CommandSender sender, String[] args) {
        if (pl.getWebInterfaceProxyService() == null) {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &cWebInterfaceProxy service is not available.");
            return;
        }

        // A missing action word means "status".
        String action = args.length >= 2 ? args[1] : "status";
        if (action.equalsIgnoreCase("start")) {
            // The enabled flag is saved to config only if the service reports it is running after
            // start, so a failed start leaves the config as it was. Stop always writes false.
            String result = pl.getWebInterfaceProxyService().start();
            if (pl.getWebInterfaceProxyService().isRunning()) {
                setWebInterfaceProxyEnabled(sender, true);
            }
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &e" + result);
            if (pl.getWebInterfaceProxyService().isRunning()) {
                sendShopWebLink(sender);
            }
            return;
        }
        if (action.equalsIgnoreCase("stop")) {
            pl.getWebInterfaceProxyService().stop();
            setWebInterfaceProxyEnabled(sender, false);
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &eWebInterfaceProxy stopped.");
            return;
        }
        if (!action.equalsIgnoreCase("status")) {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &cUsage: /BTP shopweb [status|start|stop]");
            return;
        }

        if (pl.getWebInterfaceProxyService().isRunning()) {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &eWebInterfaceProxy: &brunning");
            sendShopWebLink(sender);
        } else {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &eWebInterfaceProxy: &bstopped");
        }
    }

    private void sendShopWebLink(CommandSender sender) {
        // Console and other non-player senders get the URL as plain text. Players get a clickable
        // component whose hover text depends on whether auto-login links are enabled.
        String url = pl.getWebInterfaceProxyService().getAccessAddress();
        if (!(sender instanceof ProxiedPlayer)) {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &eProxy web panel link: &b" + url);
            if (pl.getWebInterfaceProxyService().isAutoLoginLinkEnabled()) {
                BeastTokensBungee.getInstance().getUtils().sendMessage(sender,
                        "%prefix% &6This link includes a temporary proxy web session. Share it only with trusted administrators.");
            }
            return;
        }

        TextComponent message = new TextComponent("");
        appendLegacy(message, "%prefix% &eProxy web panel link: ");
        String hover = pl.getWebInterfaceProxyService().isAutoLoginLinkEnabled()
                ? "&eClick to open BeastTokensProxy WebInterface.\n&6This link includes a temporary proxy admin session."
                : "&eClick to open BeastTokensProxy WebInterface.\n&7You will need to sign in with the configured username and password.";
        appendClickableLegacy(message, "&b&n" + url, url, hover);
        sender.sendMessage(message);
    }

    private void appendLegacy(TextComponent root, String text) {
        // Runs the text through color first, so %prefix% and & codes are resolved before the
        // legacy text is split into components.
        for (BaseComponent component : TextComponent.fromLegacyText(color(text))) {
            root.addExtra(component);
        }
    }

    private void appendClickableLegacy(TextComponent root, String text, String url, String hover) {
        // Every component produced from the link text gets the same click and hover events, so the
        // whole link stays clickable even where colour codes split it.
        ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.OPEN_URL, url);
        HoverEvent hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                TextComponent.fromLegacyText(color(hover)));
        for (BaseComponent component : TextComponent.fromLegacyText(color(text))) {
            component.setClickEvent(clickEvent);
            component.setHoverEvent(hoverEvent);
            root.addExtra(component);
        }
    }

    private String color(String message) {
        // Uses the configured Prefix message if messages are loaded, and otherwise the built-in
        // prefix. Then it translates & colour codes.
        String prefix = pl.getMessages() != null
                ? pl.getMessages().getString("Prefix", "&7[&4Beast&bTokens&6Proxy&7]&e")
                : "&7[&4Beast&bTokens&6Proxy&7]&e";
        return ChatColor.translateAlternateColorCodes('&', message.replace("%prefix%", prefix));
    }

    private void setWebInterfaceProxyEnabled(CommandSender sender, boolean enabled) {
        // The config is set, saved and then reloaded in that order. A failure is reported to the
        // sender, but the service's running state is left as is.
        try {
            pl.getConfig().set("Options.WebInterfaceProxy.Enabled", enabled);
            pl.getConfig().save();
            pl.getConfig().reload();
        } catch (Exception exception) {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender,
                    "%prefix% &cCould not save Options.WebInterfaceProxy.Enabled: " + exception.getMessage());
        }
    }

    private void handleCurrencyCommand(CommandSender sender, String[] args) {
        // "/BTP currencies" or "/BTP currency" with no subcommand, and "list", all show the list.
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            sendCurrencyList(sender);
            return;
        }

        String sub = args[1].toLowerCase(Locale.ENGLISH);
        if (sub.equals("info")) {
            if (args.length < 3) {
                BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &cUsage: /BTP currency info <currency_id>");
                return;
            }
            sendCurrencyInfo(sender, args[2]);
            return;
        }

        if (sub.equals("add") || sub.equals("register")) {
            if (args.length < 4) {
                BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &cUsage: /BTP currency add <currency_id> <table_name> [display_name]");
                return;
            }
            // Extra words after the table name are joined with spaces into the display name.
            // Example: "currency add gems gem_table Shiny Gems" gives "Shiny Gems". With no extra
            // words the id is used. Entries are registered with type MYSQL and source "manual".
            String displayName = args.length >= 5 ? joinArgs(args, 4) : args[2];
            boolean added = pl.getWebInterfaceProxyService() != null
                    && pl.getWebInterfaceProxyService().registerCurrency(args[2], args[3], displayName, "MYSQL", "manual");
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, added
                    ? "%prefix% &aCurrency &b" + args[2] + " &awas registered in proxy config."
                    : "%prefix% &cCurrency id is invalid. Use letters, numbers, underscores, and hyphens.");
            return;
        }

        if (sub.equals("remove") || sub.equals("delete")) {
            if (args.length < 3) {
                BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &cUsage: /BTP currency remove <currency_id>");
                return;
            }
            // A missing web service counts as "not removed".
            boolean removed = pl.getWebInterfaceProxyService() != null
                    && pl.getWebInterfaceProxyService().removeRegisteredCurrency(args[2]);
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, removed
                    ? "%prefix% &aCurrency &b" + args[2] + " &awas removed from proxy config."
                    : "%prefix% &cCurrency &b" + args[2] + " &cwas not registered.");
            return;
        }

        if (sub.equals("refresh") || sub.equals("sync")) {
            // Shows how many servers were asked. Example: 1 gives "server" and 2 gives "servers".
            int requested = requestCurrencyRegistryRefresh();
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender,
                    "%prefix% &eRequested currency registry refresh from &b" + requested + " &econnected Bukkit server" + (requested == 1 ? "" : "s") + ".");
            return;
        }

        if (sub.equals("reload")) {
            try {
                // Reloads only the currencies config, not the main plugin config.
                pl.getCurrenciesConfig().reload();
                BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &aProxy currency registry config reloaded.");
            } catch (Exception exception) {
                BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &cCould not reload proxy config: " + exception.getMessage());
            }
            return;
        }

        BeastTokensBungee.getInstance().getUtils().sendMessage(sender,
                "%prefix% &cUsage: /BTP currencies OR /BTP currency <info|add|remove|refresh|reload>");
    }

    private void sendCurrencyList(CommandSender sender) {
        // Each snapshot entry is a map read through the keys id, enabled, default and type. With
        // no web service the list is empty and the hint is shown.
        List<Map<String, Object>> currencies = pl.getWebInterfaceProxyService() == null
                ? new ArrayList<Map<String, Object>>()
                : pl.getWebInterfaceProxyService().snapshotRegisteredCurrencies();
        if (currencies.isEmpty()) {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender,
                    "%prefix% &eNo proxy currencies are registered yet. Use &b/BTP currency refresh &eor restart/reload a connected Spigot server.");
            return;
        }
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &eLoaded currencies:");
        for (Map<String, Object> currency : currencies) {
            String state = isTrue(currency.get("enabled")) ? "&aEnabled" : "&cDisabled";
            String defaultFlag = isTrue(currency.get("default")) ? " &7(default)" : "";
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender,
                    "&7- &b" + currency.get("id")
                            + " &8(&e" + formatCurrencyType(currency.get("type"))
                            + "&8, " + state + defaultFlag + "&8)");
        }
    }

    private void sendCurrencyInfo(CommandSender sender, String id) {
        if (pl.getWebInterfaceProxyService() == null) {
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &cWebInterfaceProxy service is not available.");
            return;
        }
        for (Map<String, Object> currency : pl.getWebInterfaceProxyService().snapshotRegisteredCurrencies()) {
            // Ids match ignoring case, and only the first matching entry is printed.
            if (!String.valueOf(currency.get("id")).equalsIgnoreCase(id)) {
                continue;
            }
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &eCurrency &b" + currency.get("id"));
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &7Display: &f" + currency.get("displayName"));
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &7Table: &f" + currency.get("table"));
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &7Type: &f" + currency.get("type"));
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &7Default: &f" + currency.get("default"));
            BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &7Sources: &f" + currency.get("sourceServers"));
            return;
        }
        BeastTokensBungee.getInstance().getUtils().sendMessage(sender, "%prefix% &cCurrency &b" + id + " &cis not registered.");
    }

    private int requestCurrencyRegistryRefresh() {
        int requested = 0;
        // Handlers without a server name are skipped and not counted in the returned total.
        for (Handeler handeler : pl.getSyncManager().getHandlers().values()) {
            if (handeler != null && handeler.getServerName() != null) {
                handeler.sendLine("currencyregistryrequest");
                requested++;
            }
        }
        return requested;
    }

    private String joinArgs(String[] args, int start) {
        // Joins args from index start to the end with single spaces. A start past the end gives
        // "".
        StringBuilder value = new StringBuilder();
        for (int index = start; index < args.length; index++) {
            if (value.length() > 0) {
                value.append(' ');
            }
            value.append(args[index]);
        }
        return value.toString();
    }

    private boolean isTrue(Object value) {
        // A Boolean is used as is. Anything else goes through its string form, so null becomes
        // "null" and counts as false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    private String formatCurrencyType(Object value) {
        // Example: "mysql" shows as "MySql", "tokenenchant" as "TokenEnchant", null or blank as
        // "Unknown", and any other value unchanged.
        String type = value == null ? "" : String.valueOf(value).trim();
        if (type.equalsIgnoreCase("MYSQL")) {
            return "MySql";
        }
        if (type.equalsIgnoreCase("TOKEN_ENCHANT") || type.equalsIgnoreCase("TOKENENCHANT")) {
            return "TokenEnchant";
        }
        return type.isEmpty() ? "Unknown" : type;
    }

    private boolean isBalanceAction(String action) {
        return action != null && (action.equalsIgnoreCase("add") || action.equalsIgnoreCase("remove") || action.equalsIgnoreCase("set"));
    }

    private boolean isBalanceLookupAction(String action) {
        return action != null && (action.equalsIgnoreCase("balance") || action.equalsIgnoreCase("bal"));
    }

    private UUID parseUuid(String value) {
        // Returns null instead of throwing, so callers can use it as a test for whether a word is
        // a UUID.
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private String cleanPart(String value, String fallback) {
        // Blank or null input gives the fallback. Otherwise semicolons, the field separator of the
        // sync lines, are removed and the result is trimmed. Example: " a;b " becomes "ab".
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        return value.replace(";", "").trim();
    }

    private String decodeBase64(String value) {
        try {
            // Null is decoded as an empty string, and malformed Base64 gives "" instead of an
            // exception. Bytes are read as UTF-8.
            return new String(Base64.getDecoder().decode(value == null ? "" : value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        if (!hasAdminPermission(sender)) {
            return new ArrayList<String>();
        }
        if (args.length == 1) {
            return filter(args[0], "add", "remove", "set", "balance", "currency", "currencies", "shopweb", "reload", "debug");
        }
        if (args.length == 2 && isBalanceLookupAction(args[0])) {
            return suggestPlayers(args[1]);
        }
        if (args.length == 3 && isBalanceLookupAction(args[0])) {
            return filter(args[2], registeredCurrencyIdsWithFallback());
        }
        if (args.length == 2
                && (args[0].equalsIgnoreCase("shopweb")
                || args[0].equalsIgnoreCase("web")
                || args[0].equalsIgnoreCase("panel"))) {
            return filter(args[1], "status", "start", "stop");
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("currency") || args[0].equalsIgnoreCase("currencies"))) {
            return filter(args[1], "list", "info", "add", "remove", "refresh", "reload");
        }
        if (args.length == 3
                && (args[0].equalsIgnoreCase("currency") || args[0].equalsIgnoreCase("currencies"))
                && (args[1].equalsIgnoreCase("info") || args[1].equalsIgnoreCase("remove"))) {
            return filter(args[2], registeredCurrencyIds());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("debug")) {
            return filter(args[1], "on", "off", "status", "test");
        }
        if (args.length == 2 && isBalanceAction(args[0])) {
            return suggestPlayers(args[1]);
        }
        if (args.length == 3 && isBalanceAction(args[0])) {
            // Amount suggestions are a fixed set of sample values, filtered by what has been
            // typed.
            return filter(args[2], "1", "10", "100", "1000", "10000");
        }
        // For the 4th and 5th words, "-s" is offered unless a silent flag appears anywhere, and
        // currencies are offered unless a non-flag word already sits between index 3 and the
        // current word. Example: "add Steve 5 -s <tab>" offers currencies only.
        if ((args.length == 4 || args.length == 5) && isBalanceAction(args[0])) {
            List<String> options = new ArrayList<String>();
            if (!containsSilent(args)) {
                options.add("-s");
            }
            if (!containsCurrencyBefore(args, args.length - 1)) {
                options.addAll(registeredCurrencyIdsWithFallback());
            }
            return filter(args[args.length - 1], options);
        }
        return new ArrayList<String>();
    }

    private List<String> suggestPlayers(String prefix) {
        // The insertion-ordered set removes duplicates and lists online players before UserMap
        // names. The "*" and "**" entries of the UserMap are skipped.
        LinkedHashSet<String> suggestions = new LinkedHashSet<String>();
        String lowerPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ENGLISH);
        for (ProxiedPlayer player : pl.getProxy().getPlayers()) {
            if (player.getName().toLowerCase(Locale.ENGLISH).startsWith(lowerPrefix)) {
                suggestions.add(player.getName());
            }
        }
        for (Map.Entry<String, UUID> entry : pl.getUserMap().getUserList().entrySet()) {
            String name = entry.getKey();
            if (name == null || name.equals("*") || name.equals("**")) {
                continue;
            }
            if (name.toLowerCase(Locale.ENGLISH).startsWith(lowerPrefix)) {
                suggestions.add(name);
            }
        }
        return new ArrayList<String>(suggestions);
    }

    private List<String> registeredCurrencyIds() {
        if (pl.getWebInterfaceProxyService() == null) {
            return new ArrayList<String>();
        }
        return pl.getWebInterfaceProxyService().getRegisteredCurrencyIds();
    }

    private List<String> registeredCurrencyIdsWithFallback() {
        // When no ids are registered or the service is missing, "Tokens" is added so completion is
        // never empty.
        List<String> ids = registeredCurrencyIds();
        if (ids.isEmpty()) {
            ids.add("Tokens");
        }
        return ids;
    }

    private boolean containsSilent(String[] args) {
        // Scans every argument, including the partial word being typed.
        for (String arg : args) {
            if (arg.equalsIgnoreCase("-s") || arg.equalsIgnoreCase("silent")) {
                return true;
            }
        }
        return false;
    }

    private boolean containsCurrencyBefore(String[] args, int limit) {
        // Starts at index 3, the first word after the amount, and stops before limit, the word
        // being typed. Any word there that is not a silent flag counts as a currency already
        // given.
        for (int i = 3; i < limit; i++) {
            if (args[i].equalsIgnoreCase("-s") || args[i].equalsIgnoreCase("silent")) {
                continue;
            }
            return true;
        }
        return false;
    }

    private List<String> filter(String prefix, String... values) {
        // Copies the varargs into a list and uses the list overload.
        List<String> list = new ArrayList<String>();
        for (String value : values) {
            list.add(value);
        }
        return filter(prefix, list);
    }

    private List<String> filter(String prefix, List<String> values) {
        List<String> list = new ArrayList<String>();
        // Prefix match ignoring case in English rules. A null prefix matches every value.
        String lowerPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ENGLISH);
        for (String value : values) {
            if (value.toLowerCase(Locale.ENGLISH).startsWith(lowerPrefix)) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * A resolved command target. name is "-" when only the UUID is known, and serverName is set
     * only for players online on the proxy.
     */
    private static class TargetPlayer {
        private final String name;
        private final UUID uuid;
        private final String serverName;

        private TargetPlayer(String name, UUID uuid, String serverName) {
            this.name = name;
            this.uuid = uuid;
            this.serverName = serverName;
        }

        private String getDisplayName() {
            // Shows the UUID string when no name is known, so messages always name the target
            // somehow.
            return name == null || name.equals("-") ? uuid.toString() : name;
        }

        private String getSocketName() {
            // The name field for sync lines. Null or blank becomes "-", and a "-" name stays "-".
            return name == null || name.trim().isEmpty() ? "-" : name;
        }
    }

    /**
     * Data kept for each outstanding lookup: the sender who gets the reply or timeout message, and
     * the target and currency names used when the reply leaves them blank.
     */
    private static class PendingBalanceLookup {
        private final CommandSender sender;
        private final String targetName;
        private final String currencyName;

        private PendingBalanceLookup(CommandSender sender, String targetName, String currencyName) {
            this.sender = sender;
            this.targetName = targetName;
            this.currencyName = currencyName;
        }
    }
}
