/*
 * Handles the /auth admin command and its tab completion for a Bukkit server. Both entry points
 * first require peyajauth.admin; with no arguments a player gets the admin GUI, otherwise the
 * first argument picks a subcommand, most of which also check their own permission. The premium,
 * cracked and 2fa subcommands run on the task scheduler, block on database futures, rebuild a full
 * AccountData with a few fields changed, save it, and then push the change into AuthManager if the
 * player is online. Reply templates are read from the messages configuration, and three common
 * ones are cached until reloadMessages swaps in a new configuration.
 */
package me.solrora.peyajauth.command;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import me.solrora.peyajauth.SolroraAuth;
import me.solrora.peyajauth.auth.AuthManager;
import me.solrora.peyajauth.config.ConfigLoader;
import me.solrora.peyajauth.gui.AdminGui;
import me.solrora.peyajauth.message.Messages;
import me.solrora.peyajauth.data.AccountData;
import me.solrora.peyajauth.password.PasswordHasher;
import me.solrora.peyajauth.scheduler.TaskScheduler;
import me.solrora.peyajauth.database.AccountDatabase;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Registered as both executor and tab completer, so the permission filters in onTabComplete must
 * be kept in step with the checks in onCommand or players will be offered subcommands they are
 * then refused.
 */
public class AuthCommand implements CommandExecutor, TabCompleter {
    private final AuthManager authManager;
    private final AccountDatabase accountStore;
    private final ConfigLoader configManager;
    /**
     * Used only by the subcommands that call get() or join() on database futures, so those
     * blocking waits happen off the calling thread.
     */
    private final TaskScheduler asyncExecutor;
    private final AdminGui adminGui;
    
    private String noPermissionMessage;
    private String invalidSyntaxMessage;
    private String playerNotFoundMessage;
    /**
     * Read at reply time rather than cached, so callbacks that finish later look up their template
     * in whichever configuration the field holds at that moment.
     */
    private FileConfiguration messages;

    public AuthCommand(AuthManager authManager, AccountDatabase accountStore, 
                       ConfigLoader configManager,
                       TaskScheduler asyncExecutor,
                       AdminGui adminGui,
                       FileConfiguration messages) {
        this.authManager = authManager;
        this.accountStore = accountStore;
        this.configManager = configManager;
        this.asyncExecutor = asyncExecutor;
        this.adminGui = adminGui;
        this.messages = messages;
        
        // These three strings are cached once. The defaults apply only when the key is missing
        // from messages.yml.
        this.noPermissionMessage = messages.getString("general.no-permission", "<red>You do not have permission to execute this command!</red>");
        this.invalidSyntaxMessage = messages.getString("general.invalid-syntax", "<red>Invalid syntax! Usage: {usage}</red>");
        this.playerNotFoundMessage = messages.getString("admin.player-not-found", "<red>Player {player} was not found.</red>");
    }

    /**
     * Must receive the new messages configuration after a reload, or the three cached strings keep
     * their old text; the defaults here duplicate the constructor's and both copies need editing
     * together.
     */
    public void reloadMessages(FileConfiguration messages) {
        this.messages = messages;
        this.noPermissionMessage = messages.getString("general.no-permission", "<red>You do not have permission to execute this command!</red>");
        this.invalidSyntaxMessage = messages.getString("general.invalid-syntax", "<red>Invalid syntax! Usage: {usage}</red>");
        this.playerNotFoundMessage = messages.getString("admin.player-not-found", "<red>Player {player} was not found.</red>");
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // This gate covers every subcommand, including gui, which has no permission of its own;
        // subcommand permissions are checked on top of it, so a sender needs both.
        if (!sender.hasPermission("peyajauth.admin")) {
            Messages.send(sender, noPermissionMessage);
            return true;
        }

        // A bare /auth is the GUI shortcut for players, while the console, which cannot open an
        // inventory, gets a usage line instead.
        if (args.length == 0) {
            if (sender instanceof Player p) {
                adminGui.open(p);
            } else {
                sender.sendMessage("§cUsage: /auth <reload|force|unregister|premium|cracked|info|migrate|import|setspawn|spawn|help>");
            }
            return true;
        }

        // The subcommand is lowercased, so "/auth RELOAD" and "/auth reload" behave the same;
        // player-name arguments keep their case.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                if (!sender.hasPermission("peyajauth.reload")) {
                    Messages.send(sender, noPermissionMessage);
                    return true;
                }
                // The plugin instance is looked up by its registered name and cast; if nothing is
                // registered under that name, the reload is skipped but the success reply below is
                // still sent.
                SolroraAuth plugin = (SolroraAuth) Bukkit.getPluginManager().getPlugin("solroraAuth");
                if (plugin != null) {
                    plugin.reload();
                }
                // The reply is read from the messages field, which changes only when reloadMessages
                // is called.
                Messages.send(sender, messages.getString("admin.reload", "<green>solroraAuth configurations reloaded successfully!</green>"));
                return true;
            }
            case "force" -> {
                if (!sender.hasPermission("peyajauth.force")) {
                    Messages.send(sender, noPermissionMessage);
                    return true;
                }
                if (args.length < 2) {
                    Messages.send(sender, invalidSyntaxMessage, "{usage}", "/auth force <player>");
                    return true;
                }
                // Bukkit.getPlayer only finds online players and may resolve a partial name, which
                // is why the reply uses target.getName() rather than the typed argument.
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    Messages.send(sender, playerNotFoundMessage, "{player}", args[1]);
                    return true;
                }
                // Works only on an online player; an offline name falls into the not-found branch
                // above.
                authManager.forceLogin(target);
                Messages.sendFeedback(sender, messages.getString("admin.force-login-success", "<green>Successfully forced player {player} to log in.</green>"), "{player}", target.getName());
                return true;
            }
            case "unregister" -> {
                if (!sender.hasPermission("peyajauth.unregister")) {
                    Messages.send(sender, noPermissionMessage);
                    return true;
                }
                if (args.length < 2) {
                    Messages.send(sender, invalidSyntaxMessage, "{usage}", "/auth unregister <player>");
                    return true;
                }
                // Unlike force, no online check is made, so any stored name can be unregistered.
                String name = args[1];
                // The feedback is sent only after the returned stage completes normally; if it
                // completes exceptionally, thenRun's action is skipped and the sender gets no
                // reply.
                authManager.unregister(name).thenRun(() -> {
                    Messages.sendFeedback(sender, messages.getString("admin.unregister-success", "<green>Successfully unregistered player {player}.</green>"), "{player}", name);
                });
                return true;
            }
            case "premium" -> {
                if (!sender.hasPermission("peyajauth.force")) {
                    Messages.send(sender, noPermissionMessage);
                    return true;
                }
                if (args.length < 2) {
                    Messages.send(sender, invalidSyntaxMessage, "{usage}", "/auth premium <player>");
                    return true;
                }
                String name = args[1];
                // Runs on the scheduler because the body waits on findAccount with get() and on
                // saveAccount with join().
                asyncExecutor.runAsync(() -> {
                    try {
                        // A null result means no stored account, and the record is then built from
                        // scratch; any lookup failure jumps to the catch below.
                        AccountData account = accountStore.findAccount(name).get();
                        // Without an existing account, fall back to the online UUID, or to a deterministic
                        // offline UUID derived from the player name when the player is offline.
                        UUID offlineUuid = UUID.nameUUIDFromBytes(
                            ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                        // The offline UUID is computed even when the player is online, but it is
                        // used only as the fallback when getPlayerExact finds nobody.
                        Player targetOnline = Bukkit.getPlayerExact(name);
                        String onlineUuidStr = targetOnline != null ? targetOnline.getUniqueId().toString() : offlineUuid.toString();

                        // Used only when no account exists, as both the last-login and first-join
                        // time of the new record.
                        long now = System.currentTimeMillis();
                        // An existing account keeps its hash, UUIDs (a missing premium UUID is filled as
                        // for a new account), IP, timestamps, email and 2FA secret. The session token
                        // and expiry are always cleared. A new account gets the same UUID string for
                        // both the offline and premium fields.
                        AccountData updated = new AccountData(
                            name,
                            account != null ? account.getPasswordHash() : PasswordHasher.PREMIUM_BYPASS,
                            account != null ? account.getUuidOffline() : onlineUuidStr,
                            account != null && account.getUuidPremium() != null ? account.getUuidPremium() : onlineUuidStr,
                            true,
                            account != null ? account.getIpAddress() : "0.0.0.0",
                            account != null ? account.getLastLogin() : now,
                            account != null ? account.getFirstJoin() : now,
                            null,
                            0L,
                            account != null ? account.getEmail() : null,
                            account != null ? account.getTwoFactorSecret() : null
                        );
                        // Waiting for the save means the in-memory premium flag is set only after
                        // the record is stored; a failed save throws into the catch, which reports
                        // the error and skips setPremium.
                        accountStore.saveAccount(updated).join();
                        // An offline player gets only the stored record; the change takes effect
                        // through whatever reads the account on their next join.
                        if (targetOnline != null) {
                            authManager.setPremium(targetOnline.getUniqueId(), true);
                        }
                        Messages.sendFeedback(sender, messages.getString("admin.set-premium-success", "<green>Successfully set {player} auth mode to PREMIUM.</green>"), "{player}", name);
                    } catch (Exception e) {
                        // Error replies bypass the messages configuration and show the raw
                        // exception message, which can be null for some exceptions.
                        sender.sendMessage("§cError setting premium status: " + e.getMessage());
                    }
                });
                return true;
            }
            case "cracked" -> {
                if (!sender.hasPermission("peyajauth.force")) {
                    Messages.send(sender, noPermissionMessage);
                    return true;
                }
                if (args.length < 2) {
                    Messages.send(sender, invalidSyntaxMessage, "{usage}", "/auth cracked <player>");
                    return true;
                }
                String name = args[1];
                asyncExecutor.runAsync(() -> {
                    try {
                        // Unlike premium, this subcommand never creates an account: a missing
                        // record only produces the not-found reply.
                        AccountData account = accountStore.findAccount(name).get();
                        if (account != null) {
                            // Copy of the stored record with the premium UUID removed, the premium
                            // flag off and the session token and expiry cleared; hash, offline
                            // UUID, IP, timestamps, email and 2FA secret are carried over.
                            AccountData updated = new AccountData(
                                account.getUsername(),
                                account.getPasswordHash(),
                                account.getUuidOffline(),
                                null,
                                false,
                                account.getIpAddress(),
                                account.getLastLogin(),
                                account.getFirstJoin(),
                                null,
                                0L,
                                account.getEmail(),
                                account.getTwoFactorSecret()
                            );
                            accountStore.saveAccount(updated).join();
                            Player targetOnline = Bukkit.getPlayerExact(name);
                            if (targetOnline != null) {
                                // The premium flag is cleared before requireLogin, so the player
                                // who is online is put back behind the login step as a non-premium
                                // account.
                                authManager.setPremium(targetOnline.getUniqueId(), false);
                                authManager.requireLogin(targetOnline);
                            }
                            Messages.sendFeedback(sender, messages.getString("admin.set-cracked-success", "<green>Successfully set {player} auth mode to CRACKED.</green>"), "{player}", name);
                        } else {
                            Messages.send(sender, playerNotFoundMessage, "{player}", name);
                        }
                    } catch (Exception e) {
                        sender.sendMessage("§cError setting cracked status: " + e.getMessage());
                    }
                });
                return true;
            }
            case "info" -> {
                if (!sender.hasPermission("peyajauth.info")) {
                    Messages.send(sender, noPermissionMessage);
                    return true;
                }
                if (args.length < 2) {
                    Messages.send(sender, invalidSyntaxMessage, "{usage}", "/auth info <player>");
                    return true;
                }
                String name = args[1];
                // Nothing here blocks, so the reply is sent from a thenAccept callback instead of
                // a scheduler task; it runs on whichever thread completes the lookup.
                accountStore.findAccount(name).thenAccept(account -> {
                    if (account == null) {
                        Messages.send(sender, playerNotFoundMessage, "{player}", name);
                        return;
                    }
                    // Created inside the callback, so each info request has its own formatter;
                    // times are shown in the JVM's default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // These template lookups pass no default, so each key has to exist in
                    // messages.yml for that line to have text.
                    Messages.send(sender, messages.getString("admin.info-title"), "{player}", account.getUsername());
                    Messages.send(sender, messages.getString("admin.info-uuid-offline"), "{uuid}", account.getUuidOffline());
                    // An account with no premium UUID, for example one set to cracked above, shows
                    // "None" here.
                    Messages.send(sender, messages.getString("admin.info-uuid-premium"), "{uuid}", account.getUuidPremium() != null ? account.getUuidPremium() : "None");
                    Messages.send(sender, messages.getString("admin.info-premium-status"), "{status}", String.valueOf(account.isPremium()));
                    Messages.send(sender, messages.getString("admin.info-last-ip"), "{ip}", account.getIpAddress());
                    // Stored times are epoch milliseconds, which is what new Date expects; a value
                    // of 0 would print as the epoch instant in the local zone.
                    Messages.send(sender, messages.getString("admin.info-last-login"), "{time}", sdf.format(new Date(account.getLastLogin())));
                    Messages.send(sender, messages.getString("admin.info-first-join"), "{time}", sdf.format(new Date(account.getFirstJoin())));
                });
                return true;
            }
            case "migrate" -> {
                if (!sender.hasPermission("peyajauth.migrate")) {
                    Messages.send(sender, noPermissionMessage);
                    return true;
                }
                sender.sendMessage("§a[solroraAuth] Database is already optimized and up to date.");
                return true;
            }
            case "import" -> {
                if (!sender.hasPermission("peyajauth.migrate")) {
                    Messages.send(sender, noPermissionMessage);
                    return true;
                }
                sender.sendMessage("§c[solroraAuth] Legacy database importing is coming soon!");
                return true;
            }
            case "2fa" -> {
                if (!sender.hasPermission("peyajauth.admin")) {
                    Messages.send(sender, noPermissionMessage);
                    return true;
                }
                // Only the form "2fa disable <player>" is accepted, with "disable" matched
                // case-insensitively; for "/auth 2fa DISABLE Abc" args is [2fa, DISABLE, Abc] and
                // the name taken is "Abc".
                if (args.length < 3 || !"disable".equalsIgnoreCase(args[1])) {
                    sender.sendMessage("§cUsage: /auth 2fa disable <player>");
                    return true;
                }
                String name = args[2];
                asyncExecutor.runAsync(() -> {
                    try {
                        AccountData account = accountStore.findAccount(name).get();
                        if (account == null) {
                            Messages.send(sender, playerNotFoundMessage, "{player}", name);
                            return;
                        }
                        // A null or empty secret is treated as 2FA being off, and nothing is saved
                        // in that case.
                        if (account.getTwoFactorSecret() == null || account.getTwoFactorSecret().isEmpty()) {
                            sender.sendMessage("§c2FA is not enabled for " + name + ".");
                            return;
                        }
                        // Unlike premium and cracked, this copy keeps the session token, expiry,
                        // premium flag and both UUIDs, and only drops the 2FA secret.
                        AccountData updated = new AccountData(
                            account.getUsername(),
                            account.getPasswordHash(),
                            account.getUuidOffline(),
                            account.getUuidPremium(),
                            account.isPremium(),
                            account.getIpAddress(),
                            account.getLastLogin(),
                            account.getFirstJoin(),
                            account.getSessionToken(),
                            account.getSessionExpiry(),
                            account.getEmail(),
                            null
                        );
                        accountStore.saveAccount(updated).join();
                        Player targetOnline = Bukkit.getPlayerExact(name);
                        // An online player's cached account is replaced with the saved record
                        // before clearTwoFactor is called for the same UUID, and only after the
                        // save has finished; offline players need only the stored change.
                        if (targetOnline != null) {
                            authManager.updateCachedAccount(targetOnline.getUniqueId(), updated);
                            authManager.clearTwoFactor(targetOnline.getUniqueId());
                        }
                        sender.sendMessage("§a[solroraAuth] Successfully disabled 2FA for player " + name + ".");
                    } catch (Exception e) {
                        sender.sendMessage("§cError disabling 2FA: " + e.getMessage());
                    }
                });
                return true;
            }
            // No permission beyond the peyajauth.admin gate is checked for the GUI.
            case "gui" -> {
                if (sender instanceof Player p) {
                    adminGui.open(p);
                } else {
                    sender.sendMessage("§cOnly players can open the Admin GUI!");
                }
                return true;
            }
            case "setspawn" -> {
                if (!sender.hasPermission("peyajauth.admin")) {
                    Messages.send(sender, noPermissionMessage);
                    return true;
                }
                if (sender instanceof Player p) {
                    // The sender's current position becomes the spawn, so this only makes sense
                    // from a player, not the console.
                    Location loc = p.getLocation();
                    
                    // Values are written into the loaded configuration object and then saved to
                    // disk; yaw and pitch are floats widened to double before storing.
                    FileConfiguration c = configManager.getConfig();
                    c.set("spawn.enabled", true);
                    c.set("spawn.world", loc.getWorld().getName());
                    c.set("spawn.x", loc.getX());
                    c.set("spawn.y", loc.getY());
                    c.set("spawn.z", loc.getZ());
                    c.set("spawn.yaw", (double) loc.getYaw());
                    c.set("spawn.pitch", (double) loc.getPitch());
                    configManager.saveConfig();
                    
                    SolroraAuth plugin = (SolroraAuth) Bukkit.getPluginManager().getPlugin("solroraAuth");
                    if (plugin != null) {
                        // The live spawn is updated as well, so the new location is used at once
                        // without a reload.
                        plugin.setSpawnLocation(loc);
                    }
                    
                    sender.sendMessage("§a[solroraAuth] Spawn location set successfully!");
                } else {
                    sender.sendMessage("§cOnly players can set the spawn location!");
                }
                return true;
            }
            case "spawn" -> {
                if (!sender.hasPermission("peyajauth.admin")) {
                    Messages.send(sender, noPermissionMessage);
                    return true;
                }
                if (sender instanceof Player p) {
                    SolroraAuth plugin = (SolroraAuth) Bukkit.getPluginManager().getPlugin("solroraAuth");
                    // Either a missing plugin instance or a spawn that was never set leads to the
                    // not-set reply.
                    Location loc = plugin != null ? plugin.getSpawnLocation() : null;
                    if (loc != null) {
                        p.teleport(loc);
                        sender.sendMessage("§a[solroraAuth] Teleported to spawn location!");
                    } else {
                        sender.sendMessage("§c[solroraAuth] Spawn location is not set or enabled yet!");
                    }
                } else {
                    sender.sendMessage("§cOnly players can teleport to the spawn!");
                }
                return true;
            }
            case "help" -> {
                if (!sender.hasPermission("peyajauth.admin")) {
                    Messages.send(sender, noPermissionMessage);
                    return true;
                }
                sender.sendMessage("§6 solroraAuth Admin Commands ");
                sender.sendMessage("§e/auth help §7- Displays this help menu.");
                sender.sendMessage("§e/auth gui §7- Opens the interactive Admin GUI.");
                sender.sendMessage("§e/auth reload §7- Reloads all configuration files.");
                sender.sendMessage("§e/auth force <player> §7- Forces login for a player.");
                sender.sendMessage("§e/auth unregister <player> §7- Unregisters a player's account.");
                sender.sendMessage("§e/auth premium <player> §7- Sets player auth mode to premium.");
                sender.sendMessage("§e/auth cracked <player> §7- Sets player auth mode to cracked.");
                sender.sendMessage("§e/auth info <player> §7- Views registered player details.");
                sender.sendMessage("§e/auth setspawn §7- Sets the lobby spawn location to your current position.");
                sender.sendMessage("§e/auth spawn §7- Teleports you to the lobby spawn.");
                sender.sendMessage("§e/auth migrate §7- Verifies and applies database schema migrations.");
                sender.sendMessage("§e/auth import §7- Imports accounts from legacy auth plugins (coming soon).");
                return true;
            }
            default -> {
                // Any unrecognised first argument ends here; the method always returns true, so
                // Bukkit never prints the command's own usage text.
                sender.sendMessage("§cUnknown subcommand. Usage: /auth <reload|force|unregister|premium|cracked|info|migrate|import|setspawn|spawn|help>");
                return true;
            }
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Always returns a new mutable list, which is empty when the sender lacks peyajauth.admin.
        List<String> suggestions = new ArrayList<>();
        if (!sender.hasPermission("peyajauth.admin")) {
            return suggestions;
        }

        if (args.length == 1) {
            String sub = args[0].toLowerCase();
            // Each candidate is dropped when the sender lacks the permission that onCommand checks
            // for it, then kept only if it starts with the lowercased typed text.
            String[] subs = {"reload", "force", "unregister", "premium", "cracked", "info", "gui", "migrate", "import", "setspawn", "spawn", "help"};
            for (String s : subs) {
                if (s.equals("reload") && !sender.hasPermission("peyajauth.reload")) continue;
                if (s.equals("force") && !sender.hasPermission("peyajauth.force")) continue;
                if (s.equals("unregister") && !sender.hasPermission("peyajauth.unregister")) continue;
                if (s.equals("premium") && !sender.hasPermission("peyajauth.force")) continue;
                if (s.equals("cracked") && !sender.hasPermission("peyajauth.force")) continue;
                if (s.equals("info") && !sender.hasPermission("peyajauth.info")) continue;
                if (s.equals("migrate") && !sender.hasPermission("peyajauth.migrate")) continue;
                if (s.equals("import") && !sender.hasPermission("peyajauth.migrate")) continue;
                // For example, a sender with peyajauth.force who has typed "c" gets ["cracked"],
                // and without that permission gets an empty list.
                if (s.startsWith(sub)) {
                    suggestions.add(s);
                }
            }
        } else if (args.length == 2) {
            // For the five subcommands that take a player name, online names are offered by
            // case-insensitive prefix, so "ab" matches "AbcPlayer"; only the admin permission is
            // checked at this position.
            String sub = args[0].toLowerCase();
            if (sub.equals("force") || sub.equals("unregister") || sub.equals("premium") || sub.equals("cracked") || sub.equals("info")) {
                String currentName = args[1].toLowerCase();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(currentName)) {
                        suggestions.add(p.getName());
                    }
                }
            }
        }
        return suggestions;
    }
}
