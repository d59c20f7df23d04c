package me.solrora.peyajauth.token;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import me.solrora.peyajauth.data.AccountData;
import me.solrora.peyajauth.database.AccountDatabase;

/**
 * Session tokens kept in the account row. A login stores a new random token that lets the player
 * back in from the same IP until it expires: after remember-login.duration when remember-login is
 * enabled, else after session.timeout.
 */
public class TokenManager {

    private final AccountDatabase storage;
    private final SecureRandom random = new SecureRandom();
    private boolean sessionEnabled;
    private long sessionTimeoutMs;
    private boolean rememberEnabled;
    private long rememberTimeoutMs;

    public TokenManager(AccountDatabase storage, boolean sessionEnabled, long sessionTimeoutMs,
                        boolean rememberEnabled, long rememberTimeoutMs) {
        this.storage = storage;
        configure(sessionEnabled, sessionTimeoutMs, rememberEnabled, rememberTimeoutMs);
    }

    public void configure(boolean sessionEnabled, long sessionTimeoutMs, boolean rememberEnabled, long rememberTimeoutMs) {
        this.sessionEnabled = sessionEnabled;
        this.sessionTimeoutMs = sessionTimeoutMs;
        this.rememberEnabled = rememberEnabled;
        this.rememberTimeoutMs = rememberTimeoutMs;
    }

    public boolean validateToken(AccountData account, String ip) {
        if (account == null || (!sessionEnabled && !rememberEnabled)) return false;
        String token = account.getSessionToken();
        return token != null && !token.isEmpty()
                && account.getSessionExpiry() > System.currentTimeMillis()
                && ip != null && ip.equals(account.getIpAddress());
    }

    /**
     * Saves the account with the login time, the IP and a new token; completes with the saved row.
     */
    public CompletableFuture<AccountData> startSession(AccountData account, String ip) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        long now = System.currentTimeMillis();
        long expiry = now + (rememberEnabled ? rememberTimeoutMs : sessionTimeoutMs);
        AccountData updated = new AccountData(account.getUsername(), account.getPasswordHash(), account.getUuidOffline(),
                account.getUuidPremium(), account.isPremium(), ip, now, account.getFirstJoin(), token, expiry,
                account.getEmail(), account.getTwoFactorSecret());
        return storage.saveAccount(updated).thenApply(v -> updated);
    }

    /**
     * Saves the account without a token; completes with the saved row.
     */
    public CompletableFuture<AccountData> endSession(AccountData account) {
        AccountData updated = new AccountData(account.getUsername(), account.getPasswordHash(), account.getUuidOffline(),
                account.getUuidPremium(), account.isPremium(), account.getIpAddress(), account.getLastLogin(),
                account.getFirstJoin(), null, 0L, account.getEmail(), account.getTwoFactorSecret());
        return storage.saveAccount(updated).thenApply(v -> updated);
    }
}
