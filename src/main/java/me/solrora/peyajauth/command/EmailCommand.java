/*
 * Lets an authenticated player add, change, remove or view a recovery email, where every change is
 * first staged as a pending record in AuthManager and is applied only by the confirm subcommand.
 * When email sending is enabled in config, a random six-digit code is mailed and must be typed
 * back. When sending is disabled or the send fails, the pending record holds the marker "LOCAL"
 * and confirm needs no code. Removal is staged as a pending empty email. Confirm rebuilds the
 * AccountData with the new email, saves it, then updates the cache and clears the pending record,
 * so add, change or remove must come before confirm.
 */
package me.solrora.peyajauth.command;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import me.solrora.peyajauth.SolroraAuth;
import me.solrora.peyajauth.auth.AuthManager;
import me.solrora.peyajauth.data.AccountData;
import me.solrora.peyajauth.email.EmailSender;
import me.solrora.peyajauth.message.Messages;
import me.solrora.peyajauth.database.AccountDatabase;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class EmailCommand implements CommandExecutor, TabCompleter {

    private final SolroraAuth plugin;
    private final AuthManager authManager;
    private final AccountDatabase accountStore;
    private final EmailSender mailSender;
    private final Pattern emailPattern = Pattern.compile("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}$");
    /**
     * Source of the confirmation codes drawn in sendVerificationCode.
     */
    private final SecureRandom random = new SecureRandom();

    public EmailCommand(SolroraAuth plugin, AuthManager authManager, AccountDatabase accountStore, EmailSender mailSender) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.accountStore = accountStore;
        this.mailSender = mailSender;
    }

    /**
     * Looked up through the config manager on every call, so message text replaced at runtime
     * takes effect without rebuilding this command.
     */
    private FileConfiguration messages() {
        return plugin.getConfigManager().getMessages();
    }

    private FileConfiguration config() {
        return plugin.getConfigManager().getConfig();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player)) {
            Messages.send(sender, messages().getString("general.only-players", "<red>This command can only be executed by players!</red>"));
            return true;
        }

        Player player = (Player) sender;
        
        if (!authManager.isAuthenticated(player)) {
            Messages.send(player, messages().getString("auth.not-logged-in", "<red>You must authenticate to play on this server!</red>"));
            return true;
        }

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Lowercasing routes "ADD" and "Add" to the same case, and any unknown word falls through
        // to the help text.
        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            case "add":
                addEmail(player, args);
                break;
            case "change":
                changeEmail(player, args);
                break;
            case "remove":
                removeEmail(player);
                break;
            case "confirm":
                confirmEmail(player, args);
                break;
            case "show":
                showEmail(player);
                break;
            default:
                sendHelp(player);
                break;
        }

        return true;
    }

    /**
     * Only allowed when the account has no email; an empty string counts the same as null, so an
     * account with "" may use add.
     */
    private void addEmail(Player player, String[] args) {
        if (args.length < 2) {
            Messages.send(player, messages().getString("general.invalid-syntax", "<red>Invalid syntax! Usage: {usage}</red>"), "{usage}", "/email add <email>");
            return;
        }

        String email = args[1];
        if (!emailPattern.matcher(email).matches()) {
            Messages.send(player, messages().getString("email.invalid-email", "<red>Invalid email format!</red>"));
            return;
        }

        AccountData account = authManager.getAccount(player.getUniqueId());
        // A null account is not rejected here and continues on to stage the code.
        if (account != null && account.getEmail() != null && !account.getEmail().isEmpty()) {
            player.sendMessage("§cYou already have a recovery email set! Use '/email change <newEmail>' if you want to update it.");
            return;
        }

        sendVerificationCode(player, email, "ADD");
    }

    /**
     * The mirror of addEmail: it requires an existing non-empty email and otherwise points the
     * player to add.
     */
    private void changeEmail(Player player, String[] args) {
        if (args.length < 2) {
            Messages.send(player, messages().getString("general.invalid-syntax", "<red>Invalid syntax! Usage: {usage}</red>"), "{usage}", "/email change <newEmail>");
            return;
        }

        String email = args[1];
        if (!emailPattern.matcher(email).matches()) {
            Messages.send(player, messages().getString("email.invalid-email", "<red>Invalid email format!</red>"));
            return;
        }

        AccountData account = authManager.getAccount(player.getUniqueId());
        if (account == null || account.getEmail() == null || account.getEmail().isEmpty()) {
            player.sendMessage("§cYou do not have a recovery email set yet! Use '/email add <email>' instead.");
            return;
        }

        sendVerificationCode(player, email, "CHANGE");
    }

    /**
     * Stages an empty string as the pending email; confirmEmail reads an empty pending email as a
     * removal and stores null.
     */
    private void removeEmail(Player player) {
        AccountData account = authManager.getAccount(player.getUniqueId());
        if (account == null || account.getEmail() == null || account.getEmail().isEmpty()) {
            Messages.send(player, messages().getString("email.no-email", "<red>You do not have a recovery email set!</red>"));
            return;
        }

        sendVerificationCode(player, "", "REMOVE");
    }

    /**
     * The mode only chooses the recipient and the message wording. Each call overwrites the
     * player's pending record, so a second add before confirming replaces the first.
     */
    private void sendVerificationCode(Player player, String email, String mode) {
        UUID uuid = player.getUniqueId();
        
        // With sending disabled, the "LOCAL" marker replaces a code, and confirmEmail skips the
        // code check for that value.
        if (!config().getBoolean("email.enabled", false)) {
            authManager.setPendingEmail(uuid, email, "LOCAL");
            
            if ("REMOVE".equals(mode)) {
                Messages.send(player, messages().getString("email.pending-remove-fallback", "<yellow>Please confirm deleting your recovery email by typing: <gold>/email confirm</gold></yellow>"));
            } else if ("CHANGE".equals(mode)) {
                Messages.send(player, messages().getString("email.pending-change-fallback", "<yellow>Please confirm your email change by typing: <gold>/email confirm</gold></yellow>"), "{email}", email);
            } else {
                Messages.send(player, messages().getString("email.pending-add-fallback", "<yellow>Please confirm your recovery email by typing: <gold>/email confirm</gold></yellow>"), "{email}", email);
            }
            return;
        }

        // nextInt(900000) yields 0 to 899999, and adding 100000 gives 100000 to 999999, so the
        // code always has six digits; a draw of 0 becomes "100000".
        String code = String.valueOf(random.nextInt(900000) + 100000);
        // Stored before the send starts, so the record exists by the time the player can type the
        // code; a failed send later replaces it with "LOCAL".
        authManager.setPendingEmail(uuid, email, code);

        player.sendMessage("§aSending verification code to your email... Please wait.");
        
        // For REMOVE the pending email is "", so the code goes to the address currently on file;
        // for add and change it goes to the new address being claimed.
        String targetRecipient = "REMOVE".equals(mode) ? authManager.getAccount(uuid).getEmail() : email;

        mailSender.sendCode(targetRecipient, code).thenAccept(success -> {
            if (success) {
                if ("REMOVE".equals(mode)) {
                    Messages.send(player, messages().getString("email.pending-remove", "<yellow>Please confirm deleting your recovery email by typing: <gold>/email confirm <code></gold></yellow>"), "{email}", targetRecipient);
                } else if ("CHANGE".equals(mode)) {
                    Messages.send(player, messages().getString("email.pending-change", "<yellow>Please confirm your email change by typing: <gold>/email confirm <code></gold></yellow>"), "{email}", email);
                } else {
                    Messages.send(player, messages().getString("email.pending-add", "<yellow>Please confirm your recovery email by typing: <gold>/email confirm <code></gold></yellow>"), "{email}", email);
                }
            } else {
                // A failed send downgrades the pending record to "LOCAL", so the player can still
                // confirm without a code.
                authManager.setPendingEmail(uuid, email, "LOCAL");
                Messages.send(player, messages().getString("email.smtp-error", "<red>Failed to send verification email! Falling back to local confirmation.</red>"));
                
                if ("REMOVE".equals(mode)) {
                    Messages.send(player, messages().getString("email.pending-remove-fallback", "<yellow>Please confirm deleting your recovery email by typing: <gold>/email confirm</gold></yellow>"));
                } else if ("CHANGE".equals(mode)) {
                    Messages.send(player, messages().getString("email.pending-change-fallback", "<yellow>Please confirm your email change by typing: <gold>/email confirm</gold></yellow>"), "{email}", email);
                } else {
                    Messages.send(player, messages().getString("email.pending-add-fallback", "<yellow>Please confirm your recovery email by typing: <gold>/email confirm</gold></yellow>"), "{email}", email);
                }
            }
        });
    }

    /**
     * The code is checked only while sending is enabled and the pending code is not "LOCAL". For a
     * pending code "482913", the input "/email confirm 482913" passes, "/email confirm 111111" is
     * rejected, and a bare "/email confirm" shows usage.
     */
    private void confirmEmail(Player player, String[] args) {
        UUID uuid = player.getUniqueId();
        AuthManager.PendingEmailChange pending = authManager.getPendingEmail(uuid);
        if (pending == null) {
            Messages.send(player, messages().getString("email.no-pending", "<red>You do not have any pending email updates!</red>"));
            return;
        }

        if (config().getBoolean("email.enabled", false) && !"LOCAL".equals(pending.getCode())) {
            if (args.length < 2) {
                Messages.send(player, messages().getString("general.invalid-syntax", "<red>Invalid syntax! Usage: {usage}</red>"), "{usage}", "/email confirm <code>");
                return;
            }
            String code = args[1];
            if (!pending.getCode().equals(code)) {
                Messages.send(player, messages().getString("email.invalid-code", "<red>Incorrect verification code! Please try again.</red>"));
                return;
            }
        }

        AccountData account = authManager.getAccount(uuid);
        // Without a cached account this returns silently and leaves the pending record in place.
        if (account == null) return;

        boolean isRemoval = (pending.getEmail() == null || pending.getEmail().isEmpty());
        String finalEmail = isRemoval ? null : pending.getEmail();

        // Every field is copied from the current account except the email, which becomes the
        // pending address or null.
        AccountData updatedAccount = new AccountData(
                account.getUsername(), account.getPasswordHash(), account.getUuidOffline(), account.getUuidPremium(), account.isPremium(), account.getIpAddress(),
                account.getLastLogin(), account.getFirstJoin(), account.getSessionToken(), account.getSessionExpiry(), finalEmail, account.getTwoFactorSecret()
        );

        // The cache update and pending clear run only after the save completes; if the save future
        // fails, neither runs and the pending record stays.
        accountStore.saveAccount(updatedAccount).thenRun(() -> {
            authManager.cacheAccount(uuid, updatedAccount);
            authManager.clearPendingEmail(uuid);
            
            // The result message is scheduled back onto the server's main thread through the
            // Bukkit scheduler.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (isRemoval) {
                    Messages.send(player, messages().getString("email.success-removed", "<green>Successfully removed recovery email from your account!</green>"));
                } else {
                    Messages.send(player, messages().getString("email.success-linked", "<green>Successfully linked recovery email <gold>{email}</gold> to your account!</green>"), "{email}", finalEmail);
                }
            });
        });
    }

    private void showEmail(Player player) {
        AccountData account = authManager.getAccount(player.getUniqueId());
        if (account == null || account.getEmail() == null || account.getEmail().isEmpty()) {
            Messages.send(player, messages().getString("email.no-email", "<red>You do not have a recovery email set!</red>"));
            return;
        }

        String email = account.getEmail();
        int atIndex = email.indexOf('@');
        if (atIndex > 1) {
            String localName = email.substring(0, atIndex);
            String domain = email.substring(atIndex);
            
            String masked = localName.charAt(0) + "*".repeat(localName.length() - 1) + domain;
            Messages.send(player, messages().getString("email.current-email", "<yellow>Your recovery email is: <gold>{email}</gold></yellow>"), "{email}", masked);
        } else {
            Messages.send(player, messages().getString("email.current-email", "<yellow>Your recovery email is: <gold>{email}</gold></yellow>"), "{email}", email);
        }
    }

    /**
     * Fixed text with legacy colour codes, not read from the messages file.
     */
    private void sendHelp(Player player) {
        player.sendMessage("§e--- solroraAuth Email Management ---");
        player.sendMessage("§6/email show §7- Display your linked recovery email");
        player.sendMessage("§6/email add <email> §7- Link a recovery email to your account");
        player.sendMessage("§6/email change <newEmail> §7- Change your configured recovery email");
        player.sendMessage("§6/email remove §7- Unlink recovery email from your account");
        player.sendMessage("§6/email confirm [code] §7- Confirm the pending email linking/change");
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // All five subcommands are offered for the first argument whatever prefix has been typed;
        // later arguments get no suggestions.
        if (args.length == 1) {
            return Arrays.asList("show", "add", "change", "remove", "confirm");
        }
        return Collections.emptyList();
    }
}
