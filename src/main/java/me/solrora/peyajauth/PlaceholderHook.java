/*
 * Exposes authentication state to PlaceholderAPI under the peyajauth identifier, so text such as
 * %peyajauth_registered% resolves through onRequest. Parameters are matched case-insensitively.
 * Account lookups ask AuthManager for an online player's account by UUID and fall back to
 * AccountDatabase by name. The login-attempt count comes from the plugin's BruteForceGuard, and a
 * failed lookup becomes a fixed negative answer instead of an exception.
 */
package me.solrora.peyajauth;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.solrora.peyajauth.auth.AuthManager;
import me.solrora.peyajauth.data.AccountData;
import me.solrora.peyajauth.database.AccountDatabase;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI Expansion hook registering solroraAuth stats dynamically.
 */
public class PlaceholderHook extends PlaceholderExpansion {
    /**
     * Used only to reach the BruteForceGuard for the loginattempts placeholder.
     */
    private final SolroraAuth plugin;
    private final AuthManager authManager;
    /**
     * Fallback source when the player is offline or AuthManager holds no account for their UUID.
     */
    private final AccountDatabase storage;

    /**
     * Initializes the expansion hook linking internal auth modules.
     *
     * @param plugin      the core plugin
     * @param authManager the auth manager
     * @param storage     the account repository
     */
    public PlaceholderHook(SolroraAuth plugin, AuthManager authManager, AccountDatabase storage) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.storage = storage;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "peyajauth";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return "1.0";
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    /**
     * Translates custom placeholder parameters into their resolved PlaceholderAPI string forms.
     *
     * @param player the Bukkit player context
     * @param params the string placeholder token arguments
     * @return resolved string format value or null if not applicable
     */
    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A null player yields an empty string rather than null, so the placeholder renders blank
        // instead of staying unresolved.
        if (player == null) return "";

        switch (params.toLowerCase()) {
            case "authenticated":
                // Offline players read as no without AuthManager being consulted.
                if (player.isOnline()) {
                    return authManager.isAuthenticated(player.getPlayer()) ? "yes" : "no";
                }
                return "no";
            case "registered":
                try {
                    AccountData data = null;
                    if (player.isOnline()) {
                        data = authManager.getAccount(player.getUniqueId());
                    }
                    if (data == null) {
                        // Reached when the player is offline or AuthManager has nothing for the
                        // UUID; get() blocks the calling thread, and anything it throws lands in
                        // the catch and reports no.
                        data = storage.findAccount(player.getName()).get();
                    }
                    return data != null ? "yes" : "no";
                } catch (Exception e) {
                    return "no";
                }
            case "premium":
                try {
                    AccountData data = null;
                    if (player.isOnline()) {
                        data = authManager.getAccount(player.getUniqueId());
                    }
                    if (data == null) {
                        data = storage.findAccount(player.getName()).get();
                    }
                    // A missing account and a non-premium account both read as no.
                    return data != null && data.isPremium() ? "yes" : "no";
                } catch (Exception e) {
                    return "no";
                }
            case "lastlogin":
                try {
                    AccountData data = null;
                    if (player.isOnline()) {
                        data = authManager.getAccount(player.getUniqueId());
                    }
                    if (data == null) {
                        data = storage.findAccount(player.getName()).get();
                    }
                    if (data == null) {
                        return "Never";
                    }
                    // The stored value is treated as epoch milliseconds and printed in the
                    // server's default time zone, e.g. 0 becomes 1970-01-01 00:00:00 on a UTC
                    // server.
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(data.getLastLogin()));
                } catch (Exception e) {
                    return "Never";
                }
            case "firstjoin":
                try {
                    AccountData data = null;
                    if (player.isOnline()) {
                        data = authManager.getAccount(player.getUniqueId());
                    }
                    if (data == null) {
                        data = storage.findAccount(player.getName()).get();
                    }
                    if (data == null) {
                        return "Never";
                    }
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(data.getFirstJoin()));
                } catch (Exception e) {
                    return "Never";
                }
            case "loginattempts":
                // Counts failures by player name, with no online check.
                return String.valueOf(plugin.getBruteForceGuard().getFailureCount(player.getName()));
            default:
                // Unknown parameters return null, which PlaceholderAPI treats as a placeholder
                // this expansion does not handle.
                return null;
        }
    }
}
