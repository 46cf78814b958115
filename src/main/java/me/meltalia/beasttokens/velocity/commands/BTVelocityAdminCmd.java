/*
 * Handles the proxy admin command: after a permission check, execute routes on the first argument
 * to handlers for balance changes, balance lookups, the currency registry, the web panel, debug
 * logging and reload. Balance changes and lookups first resolve the target to a UUID from online
 * players or the UserMap. They then choose a connected Handeler, preferring the player's current
 * server, and send it a semicolon-delimited "proxyadmin" line. Each lookup is parked in
 * pendingBalanceLookups under a random request id. Either handleProxyAdminBalanceResponse or a
 * 15-second timeout task removes it, and only the first to remove it reports to the sender. Tab
 * completion in suggest follows the same argument routing.
 */
package me.meltalia.beasttokens.velocity.commands;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.meltalia.beasttokens.velocity.BeastTokensVelocity;
import me.meltalia.beasttokens.velocity.listener.Handeler;
import me.meltalia.beasttokens.velocity.utils.Legacy;
import me.meltalia.beasttokens.velocity.utils.ServerUtils;
import me.meltalia.beasttokens.velocity.utils.Utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

/**
 * Velocity calls execute, hasPermission and suggestAsync on this SimpleCommand; every entry point
 * repeats the admin check through hasAdminPermission.
 */
public class BTVelocityAdminCmd implements SimpleCommand {

    private final BeastTokensVelocity pl;
    /**
     * Maps a random request id to the sender and fallback names of an unanswered balance lookup.
     * The command path, the scheduler's timeout task and the response path all touch it. Because
     * remove() hands the entry to only one caller, each request produces exactly one reply or one
     * timeout message.
     */
    private final Map<String, PendingBalanceLookup> pendingBalanceLookups = new ConcurrentHashMap<>();

    public BTVelocityAdminCmd(BeastTokensVelocity pl) {
        this.pl = pl;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        if (!hasAdminPermission(source)) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cYou don't have permission for this command.");
            return;
        }

        if (args.length == 0) {
            sendHelp(source);
            return;
        }

        // Example: "debug on extra" has three arguments, so it matches no branch and ends in
        // sendHelp instead of toggling debug.
        if ((args.length == 1 || args.length == 2) && args[0].equalsIgnoreCase("debug")) {
            handleDebugCommand(source, args);
            return;
        }

        if ((args.length == 1 || args.length == 2) && (args[0].equalsIgnoreCase("shopweb") || args[0].equalsIgnoreCase("web") || args[0].equalsIgnoreCase("panel"))) {
            handleShopWebCommand(source, args);
            return;
        }

        if (args[0].equalsIgnoreCase("currency") || args[0].equalsIgnoreCase("currencies")) {
            handleCurrencyCommand(source, args);
            return;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            try {
                // Only RuntimeException is caught here; its message is shown to the sender, so a
                // failed reload still gets a reply.
                pl.reloadPlugin();
                BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &aBeastTokensProxy fully reloaded.");
            } catch (RuntimeException exception) {
                BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cBeastTokensProxy reload failed: " + exception.getMessage());
            }
            return;
        }

        if (isBalanceLookupAction(args[0])) {
            handleBalanceLookupCommand(source, args);
            return;
        }

        if (isBalanceAction(args[0])) {
            handleBalanceCommand(source, args);
            return;
        }

        sendHelp(source);
    }

    /**
     * Accepts "balance <player> [currency]", which is two or three arguments. It resolves the
     * player, picks a handler and records a pending lookup before sending the request. The reply
     * arrives later through handleProxyAdminBalanceResponse, or the timeout below reports that
     * none came.
     */
    private void handleBalanceLookupCommand(CommandSource source, String[] args) {
        if (args.length < 2 || args.length > 3) {
            sendBalanceLookupUsage(source);
            return;
        }

        TargetPlayer target = resolveTarget(args[1]);
        if (target == null) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cPlayer &b" + args[1] + " &cwas not found in proxy online players or UserMap.");
            return;
        }

        Handeler handeler = selectHandler(target);
        if (handeler == null) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cNo Bukkit server is connected to ProxySync.");
            return;
        }

        // The "-" placeholder stands for a UUID with no known name, so it is never stored. For a
        // real name, the mapping is recorded locally and also sent as a UserMap line ahead of the
        // request, so the receiving side can resolve the same player.
        if (target.name != null && !target.name.trim().isEmpty() && !target.name.equals("-")) {
            pl.getUserMap().addUser(target.name, target.uuid);
            handeler.sendLine("UserMap;" + cleanPart(target.name, "-") + ";" + target.uuid);
        }

        String currencyId = args.length >= 3 ? args[2] : null;
        String requestId = UUID.randomUUID().toString();
        // The stored currency name uses the same cleanPart result as the outgoing line. A missing
        // currency therefore becomes "default" in both places.
        pendingBalanceLookups.put(requestId, new PendingBalanceLookup(source, target.getDisplayName(), cleanPart(currencyId, "default")));

        // Wire format: proxyadmin;balance;<currency>;<uuid>;<name>;<requestId>;<sender>. cleanPart
        // strips semicolons from each free-text field so no field can shift the others. For
        // example, a console lookup of Steve with no currency sends
        // proxyadmin;balance;default;<uuid>;Steve;<id>;Proxy.
        handeler.sendLine("proxyadmin;balance;"
                + cleanPart(currencyId, "default") + ";"
                + target.uuid + ";"
                + cleanPart(target.getSocketName(), "-") + ";"
                + requestId + ";"
                + cleanPart(getSenderName(source), "Proxy"));

        String serverName = handeler.getServerName() == null ? "connected-server" : handeler.getServerName();
        String currencyName = currencyId == null ? "default currency" : currencyId;
        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &eBalance lookup requested from &b"
                + serverName + " &efor &b" + target.getDisplayName() + " &7(" + currencyName + "&7)&e.");

        // Drop the lookup and tell the sender if no server answers in time.
        pl.getProxy().getScheduler().buildTask(pl, new Runnable() {
            @Override
            public void run() {
                // If the response already arrived, the entry is gone and remove returns null, so
                // no timeout message follows a real answer.
                PendingBalanceLookup pending = pendingBalanceLookups.remove(requestId);
                if (pending != null) {
                    BeastTokensVelocity.getInstance().getUtils().sendMessage(pending.source, "%prefix% &cBalance lookup for &b" + pending.targetName + " &ctimed out. Make sure a Bukkit server is connected to ProxySync.");
                }
            }
        }).delay(15, TimeUnit.SECONDS).schedule();
    }

    /**
     * Reads a split response with the request id at index 1, a success flag at 2, and Base64
     * fields for currency, name, balance and message at 3, 5, 6 and 7, with the plain UUID at 4.
     * Index 0 is not read. Arrays shorter than eight elements, and ids that are unknown or already
     * timed out, are dropped without any message.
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

        // Boolean.parseBoolean treats anything other than a case-insensitive "true" as a failed
        // lookup.
        boolean success = Boolean.parseBoolean(args[2]);
        // decodeBase64 yields "" rather than null for malformed input. The blank checks below
        // therefore fall back to the names recorded when the request was made.
        String currencyId = decodeBase64(args[3]);
        String uuid = args[4];
        String targetName = decodeBase64(args[5]);
        String balance = decodeBase64(args[6]);
        String message = decodeBase64(args[7]);
        // A blank name or the "-" placeholder in the reply is replaced by the display name
        // captured at request time, which may be the UUID string.
        String displayName = targetName == null || targetName.trim().isEmpty() || targetName.equals("-")
                ? pending.targetName
                : targetName;
        String currencyName = currencyId == null || currencyId.trim().isEmpty() ? pending.currencyName : currencyId;

        if (success) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(pending.source, "%prefix% &b" + displayName + " &ehas &b"
                    + balance + " &e" + currencyName + "&e. &7(" + uuid + ")");
            return;
        }

        // On failure without a usable message, the sender still gets a reason text instead of an
        // empty one.
        String reason = message == null || message.trim().isEmpty() ? "Unknown error." : message;
        BeastTokensVelocity.getInstance().getUtils().sendMessage(pending.source, "%prefix% &cBalance lookup failed for &b" + displayName + "&c: " + reason);
    }

    /**
     * Parses "<add|remove|set> <player> <amount> [currency] [-s]", where the flag and the currency
     * may come in either order. The request is fire-and-forget: no pending entry is kept, so the
     * sender only learns that it was sent.
     */
    private void handleBalanceCommand(CommandSource source, String[] args) {
        if (args.length < 3 || args.length > 5) {
            sendBalanceUsage(source);
            return;
        }

        // The number is validated before parsing and negatives are rejected after, so zero passes.
        // That lets "set <player> 0" reach the server.
        if (!Utils.isDouble(args[2])) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, pl.getMessages().getString("Player.NotNumber"));
            return;
        }

        double amount = Double.parseDouble(args[2]);
        if (amount < 0) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cYou can't use negative amount.");
            return;
        }

        String currencyId = null;
        boolean silent = false;
        // Example: "add Steve 50 -s Gems" gives silent=true and currency Gems, while "add Steve 50
        // Gems Coins" hits a second non-flag argument and shows usage. Repeated flags are
        // harmless.
        for (int i = 3; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-s") || args[i].equalsIgnoreCase("silent")) {
                silent = true;
                continue;
            }

            if (currencyId != null) {
                sendBalanceUsage(source);
                return;
            }

            currencyId = args[i];
        }

        TargetPlayer target = resolveTarget(args[1]);
        if (target == null) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cPlayer &b" + args[1] + " &cwas not found in proxy online players or UserMap.");
            return;
        }

        Handeler handeler = selectHandler(target);
        if (handeler == null) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cNo Bukkit server is connected to ProxySync.");
            return;
        }

        if (target.name != null && !target.name.trim().isEmpty() && !target.name.equals("-")) {
            pl.getUserMap().addUser(target.name, target.uuid);
            handeler.sendLine("UserMap;" + cleanPart(target.name, "-") + ";" + target.uuid);
        }

        // The action is lowercased, so "ADD" goes out as "add". Wire format:
        // proxyadmin;<action>;<currency>;<uuid>;<name>;<amount>;<silent>;<sender>. The amount is a
        // double concatenated as text, so 50 is sent as "50.0".
        String action = args[0].toLowerCase(Locale.ENGLISH);
        handeler.sendLine("proxyadmin;"
                + action + ";"
                + cleanPart(currencyId, "default") + ";"
                + target.uuid + ";"
                + cleanPart(target.getSocketName(), "-") + ";"
                + amount + ";"
                + silent + ";"
                + cleanPart(getSenderName(source), "Proxy"));

        String serverName = handeler.getServerName() == null ? "connected-server" : handeler.getServerName();
        String currencyName = currencyId == null ? "default currency" : currencyId;
        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &eProxy request sent to &b"
                + serverName + "&e: &b" + action + " " + Utils.formatNumber(amount) + " " + currencyName + " &efor &b"
                + target.getDisplayName() + "&e.");
    }

    /**
     * Tries, in order, an online player by name, an online player by UUID text, a UserMap name,
     * and finally a bare UUID. Only online matches carry a server name for selectHandler. A
     * UUID-only match uses the UserMap name or the "-" placeholder. A UserMap name whose UUID is
     * null returns null without trying the UUID form. Returns null when nothing matches.
     */
    private TargetPlayer resolveTarget(String input) {
        Player online = pl.getProxy().getPlayer(input).orElse(null);
        if (online == null) {
            UUID uuid = parseUuid(input);
            if (uuid != null) {
                online = pl.getProxy().getPlayer(uuid).orElse(null);
            }
        }

        if (online != null) {
            return new TargetPlayer(online.getUsername(), online.getUniqueId(), getPlayerServerName(online));
        }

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
     * Handlers are looked up by lowercased server name, so the player's current backend is
     * preferred when it has a connection. Otherwise the first non-null handler in the map's
     * iteration order is used. Returns null only when no handler exists.
     */
    private Handeler selectHandler(TargetPlayer target) {
        if (target.serverName != null) {
            Handeler handeler = pl.getVelocityConnection().getHandlers().get(target.serverName.toLowerCase(Locale.ENGLISH));
            if (handeler != null) {
                return handeler;
            }
        }

        for (Handeler handeler : pl.getVelocityConnection().getHandlers().values()) {
            if (handeler != null) {
                return handeler;
            }
        }

        return null;
    }

    private String getPlayerServerName(Player player) {
        // The current-server Optional is empty while the player is between servers, in which case
        // the name is null and selectHandler falls back to any handler.
        if (player != null && player.getCurrentServer().isPresent()) {
            return ((ServerConnection) player.getCurrentServer().get()).getServerInfo().getName();
        }

        return null;
    }

    private void sendHelp(CommandSource source) {
        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &e/BTP add <player> <amount> [currency_id] [-s]");
        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &e/BTP remove <player> <amount> [currency_id] [-s]");
        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &e/BTP set <player> <amount> [currency_id] [-s]");
        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &e/BTP balance <player> [currency_id]");
        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &e/BTP currencies");
        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &e/BTP currency <info|add|remove|refresh|reload>");
        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &e/BTP shopweb [status|start|stop]");
        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &e/BTP debug [on|off|status|test]");
        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &e/BTP reload");
    }

    private void sendBalanceUsage(CommandSource source) {
        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cUsage: /BTP <add|remove|set> <player> <amount> [currency_id] [-s]");
    }

    private void sendBalanceLookupUsage(CommandSource source) {
        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cUsage: /BTP balance <player> [currency_id]");
    }

    /**
     * Velocity consults this to decide whether the sender may run or see the command. execute and
     * suggest repeat the same check themselves.
     */
    @Override
    public boolean hasPermission(Invocation invocation) {
        return hasAdminPermission(invocation.source());
    }

    /**
     * The console is always allowed. Players need any one of the listed nodes. Checking both
     * capitalizations of the admin node means either spelling grants access even under a
     * case-sensitive permission provider.
     */
    private boolean hasAdminPermission(CommandSource source) {
        return source == pl.getProxy().getConsoleCommandSource()
                || source.hasPermission("BeastTokens.Admin")
                || source.hasPermission("BeastTokens.admin")
                || source.hasPermission("BeastTokens.Proxy.Admin");
    }

    /**
     * With no mode, debug is toggled; for example, when it is off, "/BTP debug" turns it on.
     * Synonyms such as enable or false set the state explicitly. Status and test report the state
     * without changing it, and any other word shows usage.
     */
    private void handleDebugCommand(CommandSource source, String[] args) {
        String mode = args.length >= 2 ? args[1].toLowerCase(Locale.ENGLISH) : "";
        if (mode.equals("status")) {
            sendDebugState(source);
            return;
        }
        if (mode.equals("test")) {
            ServerUtils.debug("Debug test message from /BeastTokensProxy debug test.");
            sendDebugState(source);
            return;
        }

        boolean enabled;
        if (mode.equals("on") || mode.equals("enable") || mode.equals("enabled") || mode.equals("true")) {
            enabled = true;
        } else if (mode.equals("off") || mode.equals("disable") || mode.equals("disabled") || mode.equals("false")) {
            enabled = false;
        } else if (!mode.isEmpty()) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cUsage: /BTP debug [on|off|status|test]");
            return;
        } else {
            enabled = !ServerUtils.isDebug();
        }

        ServerUtils.setDebug(enabled);
        sendDebugState(source);
        // When debug is enabled, a test line is written through ServerUtils.debug right away, so
        // the admin can confirm that logging output appears.
        if (enabled) {
            ServerUtils.debug("Debug test message from /BeastTokensProxy debug. Future ProxySync socket events will be logged.");
        }
    }

    /**
     * The state goes both to the sender and to the proxy log, so console logs record every change
     * or query.
     */
    private void sendDebugState(CommandSource source) {
        String state = ServerUtils.isDebug() ? "&aenabled" : "&cdisabled";
        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &eProxy debug is " + state + "&e.");
        pl.getLogger().info("Proxy debug is " + (ServerUtils.isDebug() ? "enabled" : "disabled") + ".");
    }

    /**
     * Defaults to status when no action is given. Start writes Enabled=true to config only if the
     * service reports running afterwards, so a failed start leaves the stored setting unchanged.
     * Stop always writes false. The link is shown only while the service is running.
     */
    private void handleShopWebCommand(CommandSource source, String[] args) {
        if (pl.getWebInterfaceProxyService() == null) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cWebInterfaceProxy service is not available.");
            return;
        }

        String action = args.length >= 2 ? args[1] : "status";
        if (action.equalsIgnoreCase("start")) {
            String result = pl.getWebInterfaceProxyService().start();
            if (pl.getWebInterfaceProxyService().isRunning()) {
                setWebInterfaceProxyEnabled(source, true);
            }
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &e" + result);
            if (pl.getWebInterfaceProxyService().isRunning()) {
                sendShopWebLink(source);
            }
            return;
        }

        if (action.equalsIgnoreCase("stop")) {
            pl.getWebInterfaceProxyService().stop();
            setWebInterfaceProxyEnabled(source, false);
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &eWebInterfaceProxy stopped.");
            return;
        }

        if (!action.equalsIgnoreCase("status")) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cUsage: /BTP shopweb [status|start|stop]");
            return;
        }

        if (pl.getWebInterfaceProxyService().isRunning()) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &eWebInterfaceProxy: &brunning");
            sendShopWebLink(source);
        } else {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &eWebInterfaceProxy: &bstopped");
        }
    }

    /**
     * Non-player sources such as the console get the URL as plain text. Players get a clickable,
     * underlined link with a hover note. Both paths say whether the link carries an automatic
     * login session.
     */
    private void sendShopWebLink(CommandSource source) {
        String url = pl.getWebInterfaceProxyService().getAccessAddress();
        if (!(source instanceof Player)) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &eProxy web panel link: &b" + url);
            if (pl.getWebInterfaceProxyService().isAutoLoginLinkEnabled()) {
                BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &6This link includes a temporary proxy web session. Share it only with trusted administrators.");
            }
            return;
        }

        String hover = pl.getWebInterfaceProxyService().isAutoLoginLinkEnabled()
                ? "&eClick to open BeastTokensProxy WebInterface.\n&6This link includes a temporary proxy admin session."
                : "&eClick to open BeastTokensProxy WebInterface.\n&7You will need to sign in with the configured username and password.";
        Component message = legacy("%prefix% &eProxy web panel link: ")
                .append(legacy("&b&n" + url)
                        .clickEvent(ClickEvent.openUrl(url))
                        .hoverEvent(HoverEvent.showText(legacy(hover))));
        source.sendMessage(message);
    }

    /**
     * sendShopWebLink builds components directly instead of going through Utils.sendMessage, so
     * this method resolves %prefix% itself. It uses the Prefix message, or the built-in prefix
     * when messages are not loaded, then applies color codes and deserializes with
     * Legacy.SERIALIZER.
     */
    private Component legacy(String message) {
        String prefix = pl.getMessages() != null ? pl.getMessages().getString("Prefix", "&7[&4Beast&bTokens&6Proxy&7]&e") : "&7[&4Beast&bTokens&6Proxy&7]&e";
        return Legacy.SERIALIZER.deserialize(Utils.setColor(message.replace("%prefix%", prefix)));
    }

    /**
     * Sets, saves, then reloads, so the in-memory config matches the file afterwards. A failure is
     * reported to the sender, but the web service keeps whatever state it already reached.
     */
    private void setWebInterfaceProxyEnabled(CommandSource source, boolean enabled) {
        try {
            pl.getConfig().set("Options.WebInterfaceProxy.Enabled", enabled);
            pl.getConfig().save();
            pl.getConfig().reload();
        } catch (Exception exception) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cCould not save Options.WebInterfaceProxy.Enabled: " + exception.getMessage());
        }
    }

    /**
     * A missing subcommand or "list" shows the registry. info, remove, add and their aliases need
     * the listed argument counts. refresh asks the connected servers to resend their registry, and
     * reload rereads the proxy currency config.
     */
    private void handleCurrencyCommand(CommandSource source, String[] args) {
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            sendCurrencyList(source);
            return;
        }

        String sub = args[1].toLowerCase(Locale.ENGLISH);
        if (sub.equals("info")) {
            if (args.length < 3) {
                BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cUsage: /BTP currency info <currency_id>");
                return;
            }
            sendCurrencyInfo(source, args[2]);
            return;
        }

        if (sub.equals("add") || sub.equals("register")) {
            if (args.length < 4) {
                BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cUsage: /BTP currency add <currency_id> <table_name> [display_name]");
                return;
            }
            // Example: "currency add gems gem_table Shiny Gems" registers display name "Shiny
            // Gems"; without extra words the display name is the id "gems". Manual registrations
            // always use type MYSQL and source "manual".
            String displayName = args.length >= 5 ? joinArgs(args, 4) : args[2];
            // A missing web service also yields false, which the sender sees as an invalid-id
            // message.
            boolean added = pl.getWebInterfaceProxyService() != null && pl.getWebInterfaceProxyService().registerCurrency(args[2], args[3], displayName, "MYSQL", "manual");
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, added ? "%prefix% &aCurrency &b" + args[2] + " &awas registered in proxy config." : "%prefix% &cCurrency id is invalid. Use letters, numbers, underscores, and hyphens.");
            return;
        }

        if (sub.equals("remove") || sub.equals("delete")) {
            if (args.length < 3) {
                BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cUsage: /BTP currency remove <currency_id>");
                return;
            }
            // As with add, a missing service is reported the same way as an id that was never
            // registered.
            boolean removed = pl.getWebInterfaceProxyService() != null && pl.getWebInterfaceProxyService().removeRegisteredCurrency(args[2]);
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, removed ? "%prefix% &aCurrency &b" + args[2] + " &awas removed from proxy config." : "%prefix% &cCurrency &b" + args[2] + " &cwas not registered.");
            return;
        }

        if (sub.equals("refresh") || sub.equals("sync")) {
            int requested = requestCurrencyRegistryRefresh();
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &eRequested currency registry refresh from &b" + requested + " &econnected Bukkit server" + (requested == 1 ? "" : "s") + ".");
            return;
        }

        if (sub.equals("reload")) {
            try {
                pl.getCurrenciesConfig().reload();
                BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &aProxy currency registry config reloaded.");
            } catch (Exception exception) {
                BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cCould not reload proxy config: " + exception.getMessage());
            }
            return;
        }

        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cUsage: /BTP currencies OR /BTP currency <info|add|remove|refresh|reload>");
    }

    /**
     * Each snapshot entry is a map read through the keys id, enabled, default and type. A missing
     * service is treated like an empty registry.
     */
    private void sendCurrencyList(CommandSource source) {
        List<Map<String, Object>> currencies = pl.getWebInterfaceProxyService() == null
                ? new ArrayList<Map<String, Object>>()
                : pl.getWebInterfaceProxyService().snapshotRegisteredCurrencies();
        if (currencies.isEmpty()) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &eNo proxy currencies are registered yet. Use &b/BTP currency refresh &eor restart/reload a connected Spigot server.");
            return;
        }

        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &eLoaded currencies:");
        for (Map<String, Object> currency : currencies) {
            String state = isTrue(currency.get("enabled")) ? "&aEnabled" : "&cDisabled";
            String defaultFlag = isTrue(currency.get("default")) ? " &7(default)" : "";
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "&7- &b" + currency.get("id") + " &8(&e" + formatCurrencyType(currency.get("type")) + "&8, " + state + defaultFlag + "&8)");
        }
    }

    /**
     * Matches ids case-insensitively and prints the first match only. String.valueOf turns a
     * missing id into "null", which can never equal a real id argument.
     */
    private void sendCurrencyInfo(CommandSource source, String id) {
        if (pl.getWebInterfaceProxyService() == null) {
            BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cWebInterfaceProxy service is not available.");
            return;
        }

        for (Map<String, Object> currency : pl.getWebInterfaceProxyService().snapshotRegisteredCurrencies()) {
            if (String.valueOf(currency.get("id")).equalsIgnoreCase(id)) {
                BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &eCurrency &b" + currency.get("id"));
                BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &7Display: &f" + currency.get("displayName"));
                BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &7Table: &f" + currency.get("table"));
                BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &7Type: &f" + currency.get("type"));
                BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &7Default: &f" + currency.get("default"));
                BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &7Sources: &f" + currency.get("sourceServers"));
                return;
            }
        }

        BeastTokensVelocity.getInstance().getUtils().sendMessage(source, "%prefix% &cCurrency &b" + id + " &cis not registered.");
    }

    /**
     * Only handlers that report a server name are asked. The returned count drives both the number
     * and the singular or plural wording in the sender's message.
     */
    private int requestCurrencyRegistryRefresh() {
        int requested = 0;
        for (Handeler handeler : pl.getVelocityConnection().getHandlers().values()) {
            if (handeler == null || handeler.getServerName() == null) {
                continue;
            }
            handeler.sendLine("currencyregistryrequest");
            requested++;
        }
        return requested;
    }

    /**
     * Joins with single spaces. Example: args ["currency","add","gems","t","Shiny","Gems"] from
     * index 4 gives "Shiny Gems".
     */
    private String joinArgs(String[] args, int start) {
        StringBuilder value = new StringBuilder();
        for (int index = start; index < args.length; index++) {
            if (value.length() > 0) {
                value.append(' ');
            }
            value.append(args[index]);
        }
        return value.toString();
    }

    /**
     * Accepts real Booleans or text. Example: "TRUE" gives true, while null becomes "null" and
     * gives false.
     */
    private boolean isTrue(Object value) {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Example: "tokenenchant" is shown as TokenEnchant, "mysql" as MySql, null or blank as
     * Unknown, and any other type is shown trimmed but otherwise unchanged.
     */
    private String formatCurrencyType(Object value) {
        String type = value == null ? "" : String.valueOf(value).trim();
        if (type.equalsIgnoreCase("MYSQL")) return "MySql";
        if (type.equalsIgnoreCase("TOKEN_ENCHANT") || type.equalsIgnoreCase("TOKENENCHANT")) return "TokenEnchant";
        return type.isEmpty() ? "Unknown" : type;
    }

    private boolean isBalanceAction(String action) {
        return action != null && (action.equalsIgnoreCase("add")
                || action.equalsIgnoreCase("remove")
                || action.equalsIgnoreCase("set"));
    }

    private boolean isBalanceLookupAction(String action) {
        return action != null && (action.equalsIgnoreCase("balance")
                || action.equalsIgnoreCase("bal"));
    }

    /**
     * Non-player sources, including the console, are sent as "Proxy", matching the fallback used
     * in cleanPart calls.
     */
    private String getSenderName(CommandSource source) {
        if (source instanceof Player) {
            return ((Player) source).getUsername();
        }

        return "Proxy";
    }

    /**
     * UUID.fromString throws IllegalArgumentException for malformed text, which is mapped to null
     * so callers can treat the input as a plain name.
     */
    private UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Blank or null values become the fallback. Otherwise semicolons are removed before trimming;
     * for example, " Ste;ve " becomes "Steve".
     */
    private String cleanPart(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }

        return value.replace(";", "").trim();
    }

    /**
     * A null value is decoded as empty input. Malformed Base64 throws IllegalArgumentException and
     * yields "". Callers therefore never see null.
     */
    private String decodeBase64(String value) {
        try {
            return new String(Base64.getDecoder().decode(value == null ? "" : value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            return "";
        }
    }

    /**
     * Suggestions follow execute's routing by argument count. The last, partly typed argument is
     * filtered case-insensitively by prefix. Senders without admin permission get an empty list.
     */
    @Override
    public List<String> suggest(Invocation invocation) {
        if (!hasAdminPermission(invocation.source())) {
            return new ArrayList<String>();
        }

        String[] args = invocation.arguments();
        if (args.length == 1) {
            return filter(args[0], "add", "remove", "set", "balance", "currency", "currencies", "shopweb", "reload", "debug");
        }

        if (args.length == 2 && isBalanceLookupAction(args[0])) {
            return suggestPlayers(args[1]);
        }

        if (args.length == 3 && isBalanceLookupAction(args[0])) {
            return filter(args[2], registeredCurrencyIdsWithFallback());
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("shopweb") || args[0].equalsIgnoreCase("web") || args[0].equalsIgnoreCase("panel"))) {
            return filter(args[1], "status", "start", "stop");
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("currency") || args[0].equalsIgnoreCase("currencies"))) {
            return filter(args[1], "list", "info", "add", "remove", "refresh", "reload");
        }

        if (args.length == 3 && (args[0].equalsIgnoreCase("currency") || args[0].equalsIgnoreCase("currencies"))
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
            return filter(args[2], "1", "10", "100", "1000", "10000");
        }

        // For the fourth or fifth argument, "-s" is offered unless a silent flag is already
        // present. Currency ids are offered unless a non-flag word already sits between the amount
        // and the current argument. Example: "add Steve 10 Gems " offers only "-s".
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

    @Override
    public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        // Suggestions are computed on the calling thread and wrapped in an already-completed
        // future.
        return CompletableFuture.completedFuture(suggest(invocation));
    }

    /**
     * Online names come first, then UserMap names. The LinkedHashSet drops exact duplicates while
     * keeping that order. The "*" and "**" map keys are never suggested as player names. Matching
     * is a case-insensitive prefix test.
     */
    private List<String> suggestPlayers(String prefix) {
        LinkedHashSet<String> suggestions = new LinkedHashSet<String>();
        String lowerPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ENGLISH);

        for (Player player : pl.getProxy().getAllPlayers()) {
            if (player.getUsername().toLowerCase(Locale.ENGLISH).startsWith(lowerPrefix)) {
                suggestions.add(player.getUsername());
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

    /**
     * When no currencies are registered, "Tokens" is suggested so the slot is never empty.
     */
    private List<String> registeredCurrencyIdsWithFallback() {
        List<String> ids = registeredCurrencyIds();
        if (ids.isEmpty()) {
            ids.add("Tokens");
        }
        return ids;
    }

    /**
     * Scans every argument, including the one being typed.
     */
    private boolean containsSilent(String[] args) {
        for (String arg : args) {
            if (arg.equalsIgnoreCase("-s") || arg.equalsIgnoreCase("silent")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts at index 3, the first argument after the amount, and stops before limit. Any word
     * that is not a silent flag counts as an already chosen currency.
     */
    private boolean containsCurrencyBefore(String[] args, int limit) {
        for (int index = 3; index < limit; index++) {
            if (!args[index].equalsIgnoreCase("-s") && !args[index].equalsIgnoreCase("silent")) {
                return true;
            }
        }

        return false;
    }

    private List<String> filter(String prefix, String... values) {
        List<String> list = new ArrayList<String>();
        for (String value : values) {
            list.add(value);
        }

        return filter(prefix, list);
    }

    /**
     * Keeps the original order and case of values. A null prefix matches everything. Example:
     * prefix "re" over the currency subcommands gives remove, refresh, reload.
     */
    private List<String> filter(String prefix, List<String> values) {
        List<String> list = new ArrayList<String>();
        String lowerPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ENGLISH);

        for (String value : values) {
            if (value.toLowerCase(Locale.ENGLISH).startsWith(lowerPrefix)) {
                list.add(value);
            }
        }

        return list;
    }

    /**
     * A resolved target. name may be the "-" placeholder, and serverName is set only for players
     * who are online on a backend.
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

        /**
         * For messages, a null name or the "-" placeholder is replaced by the UUID string.
         */
        private String getDisplayName() {
            return name == null || name.equals("-") ? uuid.toString() : name;
        }

        /**
         * For the wire, only null or blank names become "-". An existing "-" passes through
         * unchanged.
         */
        private String getSocketName() {
            return name == null || name.trim().isEmpty() ? "-" : name;
        }
    }

    /**
     * Holds who asked and the names to fall back on when the response leaves them blank.
     */
    private static class PendingBalanceLookup {
        private final CommandSource source;
        private final String targetName;
        private final String currencyName;

        private PendingBalanceLookup(CommandSource source, String targetName, String currencyName) {
            this.source = source;
            this.targetName = targetName;
            this.currencyName = currencyName;
        }
    }
}
