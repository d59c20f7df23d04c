/*
 * Handles the player's two-factor command. A player who still owes a second-factor check can only
 * run verify, and any other subcommand just repeats the prompt. Fully authenticated players can
 * run setup, confirm and disable. Setup gives AuthManager a freshly generated secret as pending.
 * Confirm checks a code against that pending secret, saves a copy of the account carrying it, and
 * then updates AuthManager and drops the pending secret once the save completes. Disable checks a
 * code against the stored secret and saves a copy whose secret is null.
 */
package me.solrora.peyajauth.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import me.solrora.peyajauth.SolroraAuth;
import me.solrora.peyajauth.auth.AuthManager;
import me.solrora.peyajauth.data.AccountData;
import me.solrora.peyajauth.database.AccountDatabase;
import me.solrora.peyajauth.message.Messages;
import me.solrora.peyajauth.message.Sounds;
import me.solrora.peyajauth.message.TotpUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class TwoFactorCommand implements CommandExecutor, TabCompleter {

    private final SolroraAuth plugin;
    private final AuthManager authManager;
    /**
     * Persists account records. AuthManager separately holds the copy that getAccount returns, so
     * both sides are updated after a change.
     */
    private final AccountDatabase accountStore;

    public TwoFactorCommand(SolroraAuth plugin, AuthManager authManager, AccountDatabase accountStore) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.accountStore = accountStore;
    }

    /**
     * Looked up on every reply rather than kept in a field, so each message reads whatever
     * configuration the config manager holds at that moment.
     */
    private FileConfiguration getMessages() {
        return plugin.getConfigManager().getMessages();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Console and command-block senders get the only-players reply. The pattern variable binds
        // player for the rest of the method.
        if (!(sender instanceof Player player)) {
            Messages.sendPrefixedMessage(sender, getMessages().getString("general.only-players", "<red>This command can only be executed by players!</red>"));
            return true;
        }

        UUID uuid = player.getUniqueId();

        // A bare /2fa shows the help text rather than a syntax error.
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Lowercased so subcommands match in any case, e.g. "VERIFY" becomes "verify".
        String sub = args[0].toLowerCase();

        // Verification state (if player has session but 2FA is incomplete)
        if (authManager.isAwaitingTwoFactor(uuid)) {
            // The awaiting check runs before isAuthenticated, so a player who is midway through
            // login can still reach verify.
            if ("verify".equals(sub)) {
                verifyCode(player, args);
            } else {
                Messages.sendPrefixedMessage(player, getMessages().getString("auth.please-2fa", "<yellow>Please verify your 2FA security code: <gold>/2fa verify <code></gold></yellow>"));
            }
            return true;
        }

        // Check basic authenticated status
        if (!authManager.isAuthenticated(player)) {
            Messages.sendPrefixedMessage(player, getMessages().getString("auth.not-logged-in", "<red>You must authenticate to play on this server!</red>"));
            return true;
        }

        // Setup, confirm and disable are reached only by authenticated players who are not
        // awaiting a code. Unknown subcommands fall back to help.
        switch (sub) {
            case "setup" -> setupTwoFactor(player);
            case "confirm" -> confirmSetup(player, args);
            case "disable" -> disableTwoFactor(player, args);
            default -> sendHelp(player);
        }
        return true;
    }

    /**
     * Refuses only when the account has a non-empty secret. A null account, null secret or empty
     * secret all count as not enabled and go on to setup. Each call generates a new secret.
     */
    private void setupTwoFactor(Player player) {
        UUID uuid = player.getUniqueId();
        AccountData data = authManager.getAccount(uuid);

        if (data != null && data.getTwoFactorSecret() != null && !data.getTwoFactorSecret().isEmpty()) {
            Messages.sendPrefixedMessage(player, getMessages().getString("twofactor.already-enabled", "<red>Two-Factor Authentication is already enabled on your account!</red>"));
            return;
        }

        // Generate secret key
        String secret = TotpUtil.generateSecret();
        // The secret is only held as pending here. The account record is unchanged until confirm
        // accepts a code for it.
        authManager.setPendingSecret(uuid, secret);

        // Build QR code URL
        String name = player.getName();
        // The returned URL is substituted for {url} inside a clickable open_url link in the
        // setup-qr message.
        String totpUri = TotpUtil.buildQrCodeUrl(name, secret, "solroraAuth");

        Messages.sendPrefixedMessage(player, getMessages().getString("twofactor.setup-intro", "<yellow>Setting up Google Authenticator (2FA):</yellow>"));
        Messages.sendReplaced(player, getMessages().getString("twofactor.setup-key", "<yellow>Your secret key: <gold>{key}</gold></yellow>"), "{key}", secret);
        Messages.sendReplaced(player, getMessages().getString("twofactor.setup-qr", "<yellow>Click here to scan QR code: <gold><click:open_url:'{url}'>[Scan QR Code]</click></gold></yellow>"), "{url}", totpUri);
        Messages.sendPrefixedMessage(player, getMessages().getString("twofactor.setup-confirm", "<yellow>Please scan the code and confirm by typing: <gold>/2fa confirm <code></gold></yellow>"));
    }

    /**
     * A pending secret is required before the argument check. So /2fa confirm with a code but
     * without a prior /2fa setup gets the no-pending message.
     */
    private void confirmSetup(Player player, String[] args) {
        UUID uuid = player.getUniqueId();
        String pendingSecret = authManager.getPendingSecret(uuid);

        if (pendingSecret == null) {
            Messages.sendPrefixedMessage(player, getMessages().getString("twofactor.no-pending", "<red>You have not started 2FA setup! Type /2fa setup first.</red>"));
            return;
        }

        if (args.length < 2) {
            Messages.sendReplaced(player, getMessages().getString("general.invalid-syntax", "<red>Invalid syntax! Usage: {usage}</red>"), "{usage}", "/2fa confirm <code>");
            return;
        }

        String code = args[1];
        // Compared with the pending secret, not the account's stored one, so the player proves the
        // authenticator app holds the new key.
        if (TotpUtil.verifyCode(pendingSecret, code)) {
            AccountData oldData = authManager.getAccount(uuid);
            // With no account from AuthManager the method returns without a reply, and the pending
            // secret stays in place.
            if (oldData == null) return;

            // AccountData is rebuilt field by field with only the last argument changed. A field
            // added to AccountData must also be copied here and in disableTwoFactor, or it is lost
            // on save.
            AccountData updated = new AccountData(
                    oldData.getUsername(),
                    oldData.getPasswordHash(),
                    oldData.getUuidOffline(),
                    oldData.getUuidPremium(),
                    oldData.isPremium(),
                    oldData.getIpAddress(),
                    oldData.getLastLogin(),
                    oldData.getFirstJoin(),
                    oldData.getSessionToken(),
                    oldData.getSessionExpiry(),
                    oldData.getEmail(),
                    pendingSecret
            );
            // The callback runs after the save's future completes. If the future completes
            // exceptionally, thenRun skips it, so AuthManager still holds the old account and the
            // pending secret.
            accountStore.saveAccount(updated).thenRun(() -> {
                // AuthManager is updated only after the save, so its copy never shows 2FA enabled
                // before the stored record does.
                authManager.updateAccount(uuid, updated);
                authManager.removePendingSecret(uuid);

                // The save callback may run off the server thread. The reply and sound are
                // therefore scheduled back onto it with runTask.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    Messages.sendPrefixedMessage(player, getMessages().getString("twofactor.success-enabled", "<green>Two-Factor Authentication has been successfully enabled!</green>"));
                    Sounds.play(player, "register-success");
                });
            });
        } else {
            Messages.sendPrefixedMessage(player, getMessages().getString("twofactor.incorrect-code", "<red>Incorrect security code! Please try again.</red>"));
            Sounds.play(player, "login-failure");
        }
    }

    /**
     * Only checks argument count and reports the outcome. The code check itself is done by
     * AuthManager.verifyTwoFactor.
     */
    private void verifyCode(Player player, String[] args) {
        if (args.length < 2) {
            Messages.sendReplaced(player, getMessages().getString("general.invalid-syntax", "<red>Invalid syntax! Usage: {usage}</red>"), "{usage}", "/2fa verify <code>");
            return;
        }

        String code = args[1];
        if (authManager.verifyTwoFactor(player, code)) {
            Messages.sendPrefixedMessage(player, getMessages().getString("twofactor.success-verified", "<green>2FA code verified! Access granted.</green>"));
            Sounds.play(player, "login-success");
        } else {
            Messages.sendPrefixedMessage(player, getMessages().getString("twofactor.incorrect-code", "<red>Incorrect security code! Please try again.</red>"));
            Sounds.play(player, "login-failure");
        }
    }

    /**
     * Requires a current code from the enabled secret, so a logged-in session alone cannot turn
     * off two-factor.
     */
    private void disableTwoFactor(Player player, String[] args) {
        UUID uuid = player.getUniqueId();
        AccountData data = authManager.getAccount(uuid);

        if (data == null || data.getTwoFactorSecret() == null || data.getTwoFactorSecret().isEmpty()) {
            Messages.sendPrefixedMessage(player, getMessages().getString("twofactor.not-enabled", "<red>Two-Factor Authentication is not enabled on your account!</red>"));
            return;
        }

        if (args.length < 2) {
            Messages.sendReplaced(player, getMessages().getString("general.invalid-syntax", "<red>Invalid syntax! Usage: {usage}</red>"), "{usage}", "/2fa disable <code>");
            return;
        }

        String code = args[1];
        if (TotpUtil.verifyCode(data.getTwoFactorSecret(), code)) {
            // Same copy as in confirmSetup, with the secret set to null. setupTwoFactor treats
            // null as not enabled, so setup can run again afterwards.
            AccountData updated = new AccountData(
                    data.getUsername(),
                    data.getPasswordHash(),
                    data.getUuidOffline(),
                    data.getUuidPremium(),
                    data.isPremium(),
                    data.getIpAddress(),
                    data.getLastLogin(),
                    data.getFirstJoin(),
                    data.getSessionToken(),
                    data.getSessionExpiry(),
                    data.getEmail(),
                    null
            );
            // No pending secret is touched here. Only the saved record and AuthManager's copy
            // change.
            accountStore.saveAccount(updated).thenRun(() -> {
                authManager.updateAccount(uuid, updated);
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    Messages.sendPrefixedMessage(player, getMessages().getString("twofactor.success-disabled", "<green>Two-Factor Authentication has been successfully disabled!</green>"));
                    Sounds.play(player, "register-success");
                });
            });
        } else {
            Messages.sendPrefixedMessage(player, getMessages().getString("twofactor.incorrect-code", "<red>Incorrect security code! Please try again.</red>"));
            Sounds.play(player, "login-failure");
        }
    }

    /**
     * Hard-coded section-sign colour codes, not read from the messages configuration. The verify
     * subcommand is not listed.
     */
    private void sendHelp(Player player) {
        player.sendMessage("§e--- solroraAuth 2FA Management ---");
        player.sendMessage("§6/2fa setup §7- Setup Two-Factor Authentication");
        player.sendMessage("§6/2fa confirm <code> §7- Confirm 2FA setup");
        player.sendMessage("§6/2fa disable <code> §7- Disable 2FA security");
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Only the first argument is completed, and all three names are returned whatever prefix
        // has been typed. Later arguments get an empty list.
        if (args.length == 1) {
            return Arrays.asList("setup", "confirm", "disable");
        }
        return Collections.emptyList();
    }
}
