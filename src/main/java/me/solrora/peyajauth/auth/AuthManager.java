/*
 * Password registration and login go through completeLogin, which starts a session with
 * TokenManager, caches the updated account, writes history and then calls authenticate.
 * Auto-login, session resume, API and forced logins call authenticate directly, without a new
 * session token. Only authenticate adds to the authenticated set, and only for an online player.
 * Logout, requireLogin and unregister remove the UUID and fire PlayerLogoutEvent only when it was
 * there. An account with a 2FA secret stops in awaitingTwoFactor after the password until
 * verifyTwoFactor succeeds. handleQuit is the one method that drops every per-player entry, so it
 * must run when a player leaves.
 */
package me.solrora.peyajauth.auth;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import me.solrora.peyajauth.SolroraAuth;
import me.solrora.peyajauth.data.AccountData;
import me.solrora.peyajauth.database.AccountDatabase;
import me.solrora.peyajauth.event.PlayerAuthenticateEvent;
import me.solrora.peyajauth.event.PlayerLogoutEvent;
import me.solrora.peyajauth.message.Messages;
import me.solrora.peyajauth.message.TotpUtil;
import me.solrora.peyajauth.password.PasswordHasher;
import me.solrora.peyajauth.policy.PasswordPolicy;
import me.solrora.peyajauth.scheduler.TaskScheduler;
import me.solrora.peyajauth.security.BruteForceGuard;
import me.solrora.peyajauth.token.TokenManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Who is authenticated, the cached account of each online player (by UUID) and the per-player
 * pending states. Storage goes through AccountDatabase's futures and password hashing runs off
 * the main thread; the authenticate and logout events are fired on the main thread. Results are
 * not sent to the player here: the callers send them.
 */
public class AuthManager {

    private final SolroraAuth plugin;
    private final AccountDatabase storage;
    private final PasswordHasher passwordHasher;
    private final PasswordPolicy passwordPolicy;
    private final TokenManager tokenManager;
    private final BruteForceGuard bruteForceGuard;
    private final TaskScheduler taskScheduler;
    /**
     * Stages that hash or verify passwords run on this executor rather than the common fork-join
     * pool.
     */
    private final Executor async;

    /**
     * The set isAuthenticated reads; entries are added only by authenticate and removed by logout,
     * requireLogin, unregister and handleQuit.
     */
    private final Set<UUID> authenticated = ConcurrentHashMap.newKeySet();
    private final Map<UUID, AccountData> accounts = new ConcurrentHashMap<>();
    /**
     * UUIDs whose password was right but whose account has a 2FA secret; they are not in the
     * authenticated set until verifyTwoFactor or forceLogin.
     */
    private final Set<UUID> awaitingTwoFactor = ConcurrentHashMap.newKeySet();
    /**
     * A 2FA secret being set up, kept until removePendingSecret or handleQuit; a second put
     * replaces the first.
     */
    private final Map<UUID, String> pendingSecrets = new ConcurrentHashMap<>();
    private final Map<UUID, PendingEmailChange> pendingEmails = new ConcurrentHashMap<>();
    // Let in at pre-login as premium or Bedrock, waiting for the join to complete the login.
    private final Set<UUID> autoLogin = ConcurrentHashMap.newKeySet();
    // Logged in by premium or Bedrock auto-login: they have no password to come back with.
    private final Set<UUID> autoLoggedIn = ConcurrentHashMap.newKeySet();

    public AuthManager(SolroraAuth plugin, AccountDatabase storage, PasswordHasher passwordHasher,
                       PasswordPolicy passwordPolicy, TokenManager tokenManager, BruteForceGuard bruteForceGuard,
                       TaskScheduler taskScheduler) {
        this.plugin = plugin;
        this.storage = storage;
        this.passwordHasher = passwordHasher;
        this.passwordPolicy = passwordPolicy;
        this.tokenManager = tokenManager;
        this.bruteForceGuard = bruteForceGuard;
        this.taskScheduler = taskScheduler;
        // The method reference turns the scheduler's async runner into an Executor for the
        // thenComposeAsync stages.
        this.async = taskScheduler::runAsync;
    }

    public boolean isAuthenticated(Player player) {
        // A null player gives false instead of throwing.
        return player != null && authenticated.contains(player.getUniqueId());
    }

    public CompletableFuture<AuthResult> registerAccount(Player player, String password, String confirm) {
        // Same result as register; both names lead to one implementation.
        return register(player, password, confirm);
    }

    /**
     * Checks run in order: existing account, confirmation, policy, then the per-IP count, and the
     * hash is computed only after all of them pass. A name already stored is cached for the player
     * before the failure is returned.
     */
    public CompletableFuture<AuthResult> register(Player player, String password, String confirm) {
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        String ip = getIp(player);
        return storage.findAccount(name).thenComposeAsync(existing -> {
            if (existing != null) {
                cacheAccount(uuid, existing);
                return fail("auth.already-registered");
            }
            // password must not be null; a null throws here and the returned future completes
            // exceptionally.
            if (!password.equals(confirm)) return fail("validation.password-mismatch");
            // validate returns a message key naming the broken rule, or null when the password
            // passes.
            String broken = passwordPolicy.validate(password);
            if (broken != null) return fail(broken);
            // Read on every call, so a reloaded config applies to the next registration.
            int maxAccounts = plugin.getConfigManager().getConfig().getInt("security.max-accounts-per-ip", 2);
            return storage.countByIp(ip).thenComposeAsync(count -> {
                // With the default limit 2, an IP that already has 2 accounts fails here, since 2
                // >= 2.
                if (count >= maxAccounts) return fail("validation.max-accounts-exceeded");
                long now = System.currentTimeMillis();
                // The new account gets the player's UUID as its offline UUID, no premium UUID, no
                // session (null token, expiry 0), no e-mail and no 2FA secret. Its last login and
                // first join are both set to now.
                AccountData account = new AccountData(name, passwordHasher.hash(password), uuid.toString(), null, false,
                        ip, now, now, null, 0L, null, null);
                // insertAccount yielding false means the row could not be added, so the name is
                // reported as registered. On true, the result completes only after the session,
                // history and event are done.
                return storage.insertAccount(account).thenCompose(inserted -> inserted
                        ? completeLogin(player, account, "REGISTER").thenApply(a -> new AuthResult(true, "auth.success-register", false))
                        : fail("auth.already-registered"));
            }, async);
        }, async);
    }

    public CompletableFuture<AuthResult> login(Player player, String password) {
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        String ip = getIp(player);
        // Checked by name before any storage call; a locked name returns at once and records no
        // new failure.
        if (bruteForceGuard.isUserLocked(name)) return fail("bruteforce.account-locked");
        return storage.findAccount(name).thenComposeAsync(account -> {
            if (account == null) return fail("auth.not-registered");
            if (!passwordHasher.verify(password, account.getPasswordHash())) {
                // Failures are recorded for both the name and the IP, and a success clears both.
                bruteForceGuard.recordFailure(name, ip);
                return fail("auth.incorrect-password");
            }
            bruteForceGuard.clearFailures(name, ip);
            // Cached before the 2FA branch so verifyTwoFactor can read the secret from the cache.
            cacheAccount(uuid, account);
            // A null or empty secret both mean no 2FA. Otherwise the result is success with
            // twoFactor true, but no session is started and the player is not yet authenticated.
            if (account.getTwoFactorSecret() != null && !account.getTwoFactorSecret().isEmpty()) {
                awaitingTwoFactor.add(uuid);
                return CompletableFuture.completedFuture(new AuthResult(true, "auth.please-2fa", true));
            }
            return completeLogin(player, account, "LOGIN").thenApply(a -> new AuthResult(true, "auth.success-login", false));
        }, async);
    }

    /**
     * Authenticates without a password (API).
     */
    public void login(Player player) {
        // No session token or history is written, and nothing happens for an offline player.
        authenticate(player);
    }

    /**
     * Authenticates without a password, ending a 2FA wait too (/auth force).
     */
    public void forceLogin(Player player) {
        // Cleared first so a player stopped at the 2FA step is not left waiting after being let
        // in.
        awaitingTwoFactor.remove(player.getUniqueId());
        authenticate(player);
    }

    /**
     * Checks the code of a player who gave the right password and waits for 2FA.
     */
    public boolean verifyTwoFactor(Player player, String code) {
        UUID uuid = player.getUniqueId();
        AccountData account = accounts.get(uuid);
        // Uses only the cached account from login. Without a cache entry or secret, or with a
        // wrong code, it returns false, and the attempt is not recorded with BruteForceGuard.
        if (account == null || account.getTwoFactorSecret() == null || !TotpUtil.verifyCode(account.getTwoFactorSecret(), code)) {
            return false;
        }
        awaitingTwoFactor.remove(uuid);
        // The future is not awaited: true is returned before the session is stored and the event
        // fired.
        completeLogin(player, account, "LOGIN");
        return true;
    }

    public boolean isAwaitingTwoFactor(UUID uuid) {
        return awaitingTwoFactor.contains(uuid);
    }

    public void clearTwoFactor(UUID uuid) {
        awaitingTwoFactor.remove(uuid);
    }

    public void setPendingSecret(UUID uuid, String secret) {
        pendingSecrets.put(uuid, secret);
    }

    public String getPendingSecret(UUID uuid) {
        return pendingSecrets.get(uuid);
    }

    public void removePendingSecret(UUID uuid) {
        pendingSecrets.remove(uuid);
    }

    public CompletableFuture<Void> logout(Player player) {
        UUID uuid = player.getUniqueId();
        // Removed before the storage lookup, so the player counts as logged out at once.
        boolean wasAuthenticated = authenticated.remove(uuid);
        awaitingTwoFactor.remove(uuid);
        return storage.findAccount(player.getName()).thenCompose(account -> {
            if (account == null) return CompletableFuture.<Void>completedFuture(null);
            // endSession's result replaces the cached account; a null result drops the cache
            // entry.
            return tokenManager.endSession(account).thenAccept(updated -> cacheAccount(uuid, updated));
        }).thenCompose(v -> {
            // History is written after the session ends, whether or not the player was
            // authenticated, but the event fires only if they were.
            storage.logHistory(player.getName(), uuid.toString(), getIp(player), "LOGOUT");
            return wasAuthenticated ? fireLogout(player) : CompletableFuture.<Void>completedFuture(null);
        });
    }

    /**
     * True, and the player is told so, for a player let in by premium or Bedrock auto-login.
     */
    public boolean isLogoutBlocked(Player player) {
        // Only the auto-login flag decides; autoLoggedIn is cleared by requireLogin, unregister
        // and handleQuit.
        if (!autoLoggedIn.contains(player.getUniqueId())) return false;
        Messages.send(player, plugin.getConfigManager().getMessages().getString("auth.logout-blocked",
                "<red>You joined with a premium or Bedrock account, so you cannot log out.</red>"));
        return true;
    }

    public CompletableFuture<AuthResult> changePassword(Player player, String oldPassword, String newPassword) {
        UUID uuid = player.getUniqueId();
        return storage.findAccount(player.getName()).thenComposeAsync(account -> {
            if (account == null) return fail("auth.not-registered");
            // The old password must match; a mismatch here is not recorded with BruteForceGuard.
            if (!passwordHasher.verify(oldPassword, account.getPasswordHash())) return fail("auth.incorrect-password");
            String broken = passwordPolicy.validate(newPassword);
            if (broken != null) return fail(broken);
            // Every field but the hash is copied, so the session, 2FA and e-mail stay as they
            // were.
            AccountData updated = new AccountData(account.getUsername(), passwordHasher.hash(newPassword),
                    account.getUuidOffline(), account.getUuidPremium(), account.isPremium(), account.getIpAddress(),
                    account.getLastLogin(), account.getFirstJoin(), account.getSessionToken(), account.getSessionExpiry(),
                    account.getEmail(), account.getTwoFactorSecret());
            // The cache is updated only after the save completes.
            return storage.saveAccount(updated).thenApply(v -> {
                cacheAccount(uuid, updated);
                return new AuthResult(true, "auth.success-change-password", false);
            });
        }, async);
    }

    public CompletableFuture<Boolean> checkPassword(String name, String password) {
        // An unknown name gives false; nothing is cached and no failure is recorded.
        return storage.findAccount(name).thenApplyAsync(account ->
                account != null && passwordHasher.verify(password, account.getPasswordHash()), async);
    }

    /**
     * Deletes the account; an online player of that name must register again.
     */
    public CompletableFuture<Void> unregister(String name) {
        // The account is read first only to write its UUID and IP into the history; for an unknown
        // name both are null and the delete still runs.
        return storage.findAccount(name).thenCompose(account -> storage.deleteAccount(name).thenCompose(v ->
                storage.logHistory(name, account != null ? account.getUuidOffline() : null,
                        account != null ? account.getIpAddress() : null, "UNREGISTER"))).thenCompose(v -> {
            CompletableFuture<Void> done = new CompletableFuture<>();
            // Bukkit player lookup and the logout event run on the main thread; the returned
            // future completes only after that cleanup.
            taskScheduler.runSync(() -> {
                Player online = Bukkit.getPlayerExact(name);
                if (online != null) {
                    UUID uuid = online.getUniqueId();
                    accounts.remove(uuid);
                    awaitingTwoFactor.remove(uuid);
                    autoLoggedIn.remove(uuid);
                    // The event fires only for a player who was authenticated, matching logout and
                    // requireLogin.
                    if (authenticated.remove(uuid)) {
                        fireLogout(online);
                    }
                }
                done.complete(null);
            });
            return done;
        });
    }

    public AccountData getAccount(UUID uuid) {
        return accounts.get(uuid);
    }

    /**
     * A null account removes the entry instead of storing null, which ConcurrentHashMap would
     * reject.
     */
    public void cacheAccount(UUID uuid, AccountData account) {
        if (account == null) {
            accounts.remove(uuid);
        } else {
            accounts.put(uuid, account);
        }
    }

    /**
     * Same as cacheAccount.
     */
    public void updateAccount(UUID uuid, AccountData account) {
        cacheAccount(uuid, account);
    }

    /**
     * Same as cacheAccount.
     */
    public void updateCachedAccount(UUID uuid, AccountData account) {
        cacheAccount(uuid, account);
    }

    public void setPremium(UUID uuid, boolean premium) {
        // computeIfPresent leaves an uncached player untouched. Only the cache gets the rebuilt
        // instance; storage is not written here.
        accounts.computeIfPresent(uuid, (key, a) -> new AccountData(a.getUsername(), a.getPasswordHash(),
                a.getUuidOffline(), a.getUuidPremium(), premium, a.getIpAddress(), a.getLastLogin(), a.getFirstJoin(),
                a.getSessionToken(), a.getSessionExpiry(), a.getEmail(), a.getTwoFactorSecret()));
    }

    public boolean isPremium(Player player) {
        AccountData account = accounts.get(player.getUniqueId());
        // False when no account is cached, even if one exists in storage.
        return account != null && account.isPremium();
    }

    /**
     * Takes the player's authentication away and prompts again (LoginListener starts the prompts
     * on the logout event).
     */
    public void requireLogin(Player player) {
        UUID uuid = player.getUniqueId();
        // Clearing the auto-login mark means a later logout by this player is no longer blocked.
        autoLoggedIn.remove(uuid);
        awaitingTwoFactor.remove(uuid);
        if (authenticated.remove(uuid)) {
            fireLogout(player);
        }
    }

    public void setAutoLogin(UUID uuid, boolean autoLogin) {
        if (autoLogin) {
            this.autoLogin.add(uuid);
        } else {
            this.autoLogin.remove(uuid);
        }
    }

    public boolean isAutoLogin(Player player) {
        return autoLogin.contains(player.getUniqueId());
    }

    /**
     * Authenticates a premium or Bedrock player let in at pre-login. A premium player without an
     * account gets one, as /auth premium writes it.
     */
    public void completeAutoLogin(Player player) {
        UUID uuid = player.getUniqueId();
        String ip = getIp(player);
        // The pre-login mark is swapped for autoLoggedIn before authenticating, so isLogoutBlocked
        // holds from the moment the event fires.
        autoLogin.remove(uuid);
        autoLoggedIn.add(uuid);
        authenticate(player);
        // The premium handshake path skips the pre-login lookup, so the account may not be cached yet.
        if (accounts.get(uuid) == null) {
            boolean bedrock = plugin.isBedrockPlayer(player);
            storage.findAccount(player.getName()).thenAccept(found -> {
                // A Bedrock player without an account gets no row; a null found just leaves no
                // cache entry.
                if (found != null || bedrock) {
                    cacheAccount(uuid, found);
                    return;
                }
                long now = System.currentTimeMillis();
                // Both UUIDs are the joining UUID, premium is true and the hash is
                // PasswordHasher.PREMIUM_BYPASS in place of a real password.
                AccountData account = new AccountData(player.getName(), PasswordHasher.PREMIUM_BYPASS, uuid.toString(),
                        uuid.toString(), true, ip, now, now, null, 0L, null, null);
                // Cached before the insert so getAccount sees it at once; the insert's result is
                // not checked.
                cacheAccount(uuid, account);
                storage.insertAccount(account);
            });
        }
        // Written right away, without waiting for the account lookup above.
        storage.logHistory(player.getName(), uuid.toString(), ip, "LOGIN");
    }

    /**
     * Authenticates a player whose session token was found valid at pre-login.
     */
    public void resumeSession(Player player) {
        // The token found at pre-login is kept as is; no new session is started.
        authenticate(player);
        storage.logHistory(player.getName(), player.getUniqueId().toString(), getIp(player), "LOGIN");
    }

    public void setPendingEmail(UUID uuid, String email, String code) {
        // A new request replaces any earlier pending change for the player.
        pendingEmails.put(uuid, new PendingEmailChange(email, code));
    }

    public PendingEmailChange getPendingEmail(UUID uuid) {
        return pendingEmails.get(uuid);
    }

    public void clearPendingEmail(UUID uuid) {
        pendingEmails.remove(uuid);
    }

    public void handleQuit(Player player) {
        UUID uuid = player.getUniqueId();
        // Removes every per-player entry but fires no logout event and writes nothing to storage.
        authenticated.remove(uuid);
        accounts.remove(uuid);
        awaitingTwoFactor.remove(uuid);
        pendingSecrets.remove(uuid);
        pendingEmails.remove(uuid);
        autoLogin.remove(uuid);
        autoLoggedIn.remove(uuid);
    }

    /**
     * Gives the account a new session, writes history and authenticates the player.
     */
    private CompletableFuture<AccountData> completeLogin(Player player, AccountData account, String action) {
        UUID uuid = player.getUniqueId();
        String ip = getIp(player);
        // startSession yields the account with its new token; that copy, not the argument, is
        // cached and returned.
        return tokenManager.startSession(account, ip).thenCompose(updated -> {
            cacheAccount(uuid, updated);
            // action is the history label, REGISTER or LOGIN.
            storage.logHistory(player.getName(), uuid.toString(), ip, action);
            // The returned future completes only after the authenticate event has been handled on
            // the main thread.
            return authenticate(player).thenApply(v -> updated);
        });
    }

    /**
     * Marks the player authenticated at once and completes once the event has been fired on the
     * main thread.
     */
    private CompletableFuture<Void> authenticate(Player player) {
        // A player who left while his password was being checked must not be let in on his next join.
        if (!player.isOnline()) {
            return CompletableFuture.completedFuture(null);
        }
        // Added before the event is scheduled, so listeners already see isAuthenticated as true.
        authenticated.add(player.getUniqueId());
        return callOnMainThread(new PlayerAuthenticateEvent(player));
    }

    private CompletableFuture<Void> fireLogout(Player player) {
        return callOnMainThread(new PlayerLogoutEvent(player));
    }

    /**
     * Fires the event on the main thread; completes once it has been handled.
     */
    private CompletableFuture<Void> callOnMainThread(Event event) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // done completes inside the sync task, so waiting on it means waiting for every listener.
        taskScheduler.runSync(() -> {
            Bukkit.getPluginManager().callEvent(event);
            done.complete(null);
        });
        return done;
    }

    private static String getIp(Player player) {
        // Players without an address all share the IP "unknown", for the per-IP account count and
        // for brute-force records.
        return player.getAddress() != null ? player.getAddress().getHostString() : "unknown";
    }

    private static CompletableFuture<AuthResult> fail(String messageKey) {
        // Already completed, so a failing check ends the chain without another async hop;
        // twoFactor is always false for failures.
        return CompletableFuture.completedFuture(new AuthResult(false, messageKey, false));
    }

    /**
     * The outcome of register, login and changePassword: the messages.yml key names what to tell
     * the player.
     */
    public static class AuthResult {
        private final boolean success;
        private final String messageKey;
        /**
         * True only from login's 2FA branch, and there success is also true.
         */
        private final boolean twoFactor;

        public AuthResult(boolean success, String messageKey, boolean twoFactor) {
            this.success = success;
            this.messageKey = messageKey;
            this.twoFactor = twoFactor;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessageKey() {
            return messageKey;
        }

        public boolean requiresTwoFactor() {
            return twoFactor;
        }
    }

    /**
     * An e-mail change waiting for /email confirm; the code is "LOCAL" when no mail was sent.
     */
    public static class PendingEmailChange {
        private final String email;
        private final String code;

        public PendingEmailChange(String email, String code) {
            this.email = email;
            this.code = code;
        }

        public String getEmail() {
            return email;
        }

        public String getCode() {
            return code;
        }
    }
}
