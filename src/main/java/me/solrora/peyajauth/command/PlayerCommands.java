/*
 * Serves the core authentication commands from one executor, choosing the case by the registered
 * command name. Each case checks permission and authentication state at once, then hands the work
 * to AuthManager, CaptchaManager or BruteForceGuard, and the asynchronous results are turned into
 * messages and sounds. Often used message templates are cached in fields at construction. reload
 * swaps in new config and message files and refreshes those cached templates together. Login
 * consults the IP lock and a pending captcha before any password check runs.
 */
package me.solrora.peyajauth.command;

import java.util.Collections;
import java.util.List;

import me.solrora.peyajauth.auth.AuthManager;
import me.solrora.peyajauth.listener.AuthListener;
import me.solrora.peyajauth.message.Messages;
import me.solrora.peyajauth.message.Sounds;
import me.solrora.peyajauth.security.BruteForceGuard;
import me.solrora.peyajauth.security.CaptchaManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Handles player basic commands:
 * - /register <password> <confirmPassword>
 * - /login <password>
 * - /changepassword <oldPassword> <newPassword>
 * - /unregister <password>
 * - /captcha <code>
 * - /logout
 */
public class PlayerCommands implements CommandExecutor, TabCompleter {
    private final AuthManager authManager;
    private final BruteForceGuard bruteForceGuard;
    private final CaptchaManager captchaManager;
    /**
     * Cached templates, read once per load instead of on each command; refreshed only by the
     * constructor and reload.
     */
    private String onlyPlayersMessage;
    private String noPermissionMessage;
    private String invalidSyntaxMessage;
    private String accountLockedMessage;
    private String ipLockedMessage;
    /**
     * Replaced by reload; the result callbacks read these fields when they complete, so a reload
     * between dispatch and completion makes them use the new files.
     */
    private FileConfiguration config;
    private FileConfiguration messages;

    public PlayerCommands(AuthManager authManager, BruteForceGuard bruteForceGuard, CaptchaManager captchaManager,
                          FileConfiguration config, FileConfiguration messages) {
        this.authManager = authManager;
        this.bruteForceGuard = bruteForceGuard;
        this.captchaManager = captchaManager;
        this.config = config;
        this.messages = messages;
        onlyPlayersMessage = messages.getString("general.only-players", "<red>This command can only be executed by players!</red>");
        noPermissionMessage = messages.getString("general.no-permission", "<red>You do not have permission to execute this command!</red>");
        invalidSyntaxMessage = messages.getString("general.invalid-syntax", "<red>Invalid syntax! Usage: {usage}</red>");
        accountLockedMessage = messages.getString("bruteforce.account-locked", "<red>Your account has been locked due to too many failed login attempts! Try again in {minutes} minutes.</red>");
        ipLockedMessage = messages.getString("bruteforce.ip-locked", "<red>Your IP address has been locked due to too many failed login attempts! Try again in {minutes} minutes.</red>");
    }

    /**
     * Must re-read the same keys as the constructor; a template added to the fields needs updating
     * in both places or it keeps its old text after a reload.
     */
    public void reload(FileConfiguration config, FileConfiguration messages) {
        this.config = config;
        this.messages = messages;
        onlyPlayersMessage = messages.getString("general.only-players", "<red>This command can only be executed by players!</red>");
        noPermissionMessage = messages.getString("general.no-permission", "<red>You do not have permission to execute this command!</red>");
        invalidSyntaxMessage = messages.getString("general.invalid-syntax", "<red>Invalid syntax! Usage: {usage}</red>");
        accountLockedMessage = messages.getString("bruteforce.account-locked", "<red>Your account has been locked due to too many failed login attempts! Try again in {minutes} minutes.</red>");
        ipLockedMessage = messages.getString("bruteforce.ip-locked", "<red>Your IP address has been locked due to too many failed login attempts! Try again in {minutes} minutes.</red>");
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player)) {
            Messages.sendPlain(sender, onlyPlayersMessage);
            return true;
        }

        Player player = (Player) sender;

        // Matching on the command's registered name rather than the label sends aliases to the
        // same case; returning false for an unknown name lets Bukkit show the usage line.
        switch (command.getName().toLowerCase()) {
            case "register":
                if (!player.hasPermission("peyajauth.register")) {
                    Messages.send(player, noPermissionMessage);
                    return true;
                }
                if (authManager.isAuthenticated(player)) {
                    Messages.send(player, messages.getString("auth.already-authenticated", "<red>You are already authenticated!</red>"));
                    return true;
                }
                // Registration is refused while a captcha is pending, and the captcha failure text
                // is reused as the reply.
                if (captchaManager.hasPendingCaptcha(player)) {
                    Messages.send(player, messages.getString("captcha.failed", "<red>Incorrect captcha! Please try again.</red>"));
                    return true;
                }
                if (args.length < 2) {
                    Messages.send(player, invalidSyntaxMessage, "{usage}", "/register <password> <confirmPassword>");
                    return true;
                }
                authManager.register(player, args[0], args[1]).thenAccept(result -> {
                    // Looked up without a default, so an unknown key sends nothing, but the
                    // success or failure sound still plays.
                    String message = messages.getString(result.getMessageKey());
                    if (message != null) {
                        // Only the matching placeholder is filled from config; for example
                        // password-too-short with minimum-length 8 turns "{min}" into "8", and
                        // max-accounts-exceeded uses max-accounts-per-ip, default 2.
                        if (result.getMessageKey().equals("validation.max-accounts-exceeded")) {
                            message = message.replace("{max}", String.valueOf(config.getInt("security.max-accounts-per-ip", 2)));
                        } else if (result.getMessageKey().equals("validation.password-too-short")) {
                            message = message.replace("{min}", String.valueOf(config.getInt("password.minimum-length", 8)));
                        } else if (result.getMessageKey().equals("validation.password-too-long")) {
                            message = message.replace("{max}", String.valueOf(config.getInt("password.maximum-length", 64)));
                        }
                        Messages.send(player, message);
                    }
                    if (result.isSuccess()) {
                        Sounds.play(player, "register-success");
                    } else {
                        Sounds.play(player, "login-failure");
                    }
                });
                return true;

            case "login":
                if (!player.hasPermission("peyajauth.login")) {
                    Messages.send(player, noPermissionMessage);
                    return true;
                }
                if (authManager.isAuthenticated(player)) {
                    Messages.send(player, messages.getString("auth.already-authenticated", "<red>You are already authenticated!</red>"));
                    return true;
                }

                // Players with no address all share the key "unknown", so they share a single IP
                // lock.
                String ip = player.getAddress() != null ? player.getAddress().getHostString() : "unknown";
                // Checked before the captcha and syntax checks, so a locked IP gets the lockout
                // message even for a bare "/login".
                if (bruteForceGuard.isIpLocked(ip)) {
                    int minutes = bruteForceGuard.getRemainingLockoutMinutes("ip", ip);
                    Messages.send(player, ipLockedMessage.replace("{minutes}", String.valueOf(minutes)));
                    Sounds.play(player, "brute-force-lock");
                    return true;
                }

                if (captchaManager.hasPendingCaptcha(player)) {
                    Messages.send(player, messages.getString("captcha.failed", "<red>Incorrect captcha! Please try again.</red>"));
                    Sounds.play(player, "captcha-failure");
                    return true;
                }

                if (args.length < 1) {
                    Messages.send(player, invalidSyntaxMessage, "{usage}", "/login <password>");
                    return true;
                }

                // Sampled before the login call, and the failure branch uses this snapshot. The
                // account lockout message is shown only if the name was already locked when the
                // command ran; a failure that newly triggers the lock gets the ordinary failure
                // message.
                boolean userLocked = bruteForceGuard.isUserLocked(player.getName());
                authManager.login(player, args[0]).thenAccept(result -> {
                    if (result.isSuccess()) {
                        if (result.requiresTwoFactor()) {
                            // On a 2FA success the reply falls back to a /2fa verify prompt when
                            // the result's key is missing from the messages file.
                            Messages.send(player, messages.getString(result.getMessageKey(), "<yellow>Please verify your 2FA security code from your Authenticator app: <gold>/2fa verify <code></gold></yellow>"));
                            Sounds.play(player, "auth-reminder");
                        } else {
                            Messages.send(player, messages.getString(result.getMessageKey()));
                            Sounds.play(player, "login-success");
                        }
                    } else {
                        if (userLocked) {
                            int minutes = bruteForceGuard.getRemainingLockoutMinutes("user", player.getName());
                            Messages.send(player, accountLockedMessage.replace("{minutes}", String.valueOf(minutes)));
                            Sounds.play(player, "brute-force-lock");
                        } else {
                            Messages.send(player, messages.getString(result.getMessageKey()));
                            Sounds.play(player, "login-failure");
                        }
                    }
                });
                return true;

            case "logout":
                if (!player.hasPermission("peyajauth.logout")) {
                    Messages.send(player, noPermissionMessage);
                    return true;
                }
                if (!authManager.isAuthenticated(player)) {
                    Messages.send(player, messages.getString("auth.not-logged-in", "<red>You must authenticate to play on this server!</red>"));
                    return true;
                }
                // A blocked logout returns without any message from this command.
                if (authManager.isLogoutBlocked(player)) {
                    return true;
                }
                
                // A cooldown of 0 or less skips the combat check entirely; the default is 10.
                int cooldown = config.getInt("security.combat-logout-cooldown", 10);
                if (cooldown > 0 && AuthListener.wasRecentlyInCombat(player.getUniqueId(), cooldown)) {
                    player.sendMessage("§cYou cannot log out while in PvP combat!");
                    return true;
                }

                authManager.logout(player).thenRun(() -> {
                    Messages.send(player, messages.getString("auth.success-logout", "<green>You have logged out. Re-authenticate to play.</green>"));
                });
                return true;

            case "changepassword":
                if (!player.hasPermission("peyajauth.changepassword")) {
                    Messages.send(player, noPermissionMessage);
                    return true;
                }
                if (!authManager.isAuthenticated(player)) {
                    Messages.send(player, messages.getString("auth.not-logged-in", "<red>You must authenticate to play on this server!</red>"));
                    return true;
                }
                if (args.length < 2) {
                    Messages.send(player, invalidSyntaxMessage, "{usage}", "/changepassword <oldPassword> <newPassword>");
                    return true;
                }
                authManager.changePassword(player, args[0], args[1]).thenAccept(result -> {
                    // Both "{min}" and "{max}" are replaced on every result message, which has no
                    // effect on messages without them; a missing key passes null on to
                    // Messages.send.
                    String message = messages.getString(result.getMessageKey());
                    Messages.send(player, message == null ? null : message
                            .replace("{min}", String.valueOf(config.getInt("password.minimum-length", 8)))
                            .replace("{max}", String.valueOf(config.getInt("password.maximum-length", 64))));
                });
                return true;

            case "unregister":
                if (!player.hasPermission("peyajauth.register")) { // Same permission as register
                    Messages.send(player, noPermissionMessage);
                    return true;
                }
                if (!authManager.isAuthenticated(player)) {
                    Messages.send(player, messages.getString("auth.not-logged-in", "<red>You must authenticate to play on this server!</red>"));
                    return true;
                }
                if (args.length < 1) {
                    Messages.send(player, invalidSyntaxMessage, "{usage}", "/unregister <password>");
                    return true;
                }
                // The password is verified by name first, and unregister runs only when that check
                // succeeds; this command sends no success message itself.
                authManager.checkPassword(player.getName(), args[0]).thenAccept(success -> {
                    if (success) {
                        authManager.unregister(player.getName());
                    } else {
                        Messages.send(player, messages.getString("auth.incorrect-password", "<red>Incorrect password! Please try again.</red>"));
                    }
                });
                return true;

            case "captcha":
                // No permission or authentication check applies here; CaptchaManager.verify
                // decides the outcome and the feedback.
                if (args.length < 1) {
                    Messages.send(player, invalidSyntaxMessage, "{usage}", "/captcha <code>");
                    return true;
                }
                captchaManager.verify(player, args[0]);
                return true;

            default:
                return false;
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        return Collections.emptyList();
    }
}
