/*
 * Gates each connecting player behind authentication across several server events. During the
 * async pre-login it refuses locked IPs, marks Bedrock, premium-verified and account-matching
 * players for auto-login in AuthManager, and can swap in a premium profile or borrowed skin. It
 * also records UUIDs with a valid session token in a set that the join handler consumes once. A
 * player who joins with neither flag is sent to spawn, shown titles, and given a repeating
 * reminder plus a timeout kick, with the task handles kept per UUID so quit, logout and re-entry
 * can cancel them. Authentication returns the player to the location saved before that spawn
 * teleport.
 */
package me.solrora.peyajauth.listener;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.solrora.peyajauth.SolroraAuth;
import me.solrora.peyajauth.auth.AuthManager;
import me.solrora.peyajauth.auth.PremiumLoginHandler;
import me.solrora.peyajauth.database.AccountDatabase;
import me.solrora.peyajauth.email.AuthCache;
import me.solrora.peyajauth.event.PlayerAuthenticateEvent;
import me.solrora.peyajauth.event.PlayerLogoutEvent;
import me.solrora.peyajauth.data.AccountData;
import me.solrora.peyajauth.message.Messages;
import me.solrora.peyajauth.message.Sounds;
import me.solrora.peyajauth.scheduler.TaskScheduler;
import me.solrora.peyajauth.security.BruteForceGuard;
import me.solrora.peyajauth.security.CaptchaManager;
import me.solrora.peyajauth.token.TokenManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * The per-UUID collections are concurrent because onPreLogin writes them off the main thread while
 * the join, quit and scheduled tasks read and remove entries.
 */
public class LoginListener implements Listener {
    private final Plugin plugin;
    private final AuthManager authManager;
    private final PremiumLoginHandler premiumHandler;
    private final AccountDatabase accountStore;
    private final TokenManager tokenManager;
    private final BruteForceGuard bruteForceGuard;
    private final CaptchaManager captchaManager;
    private final TaskScheduler scheduler;
    private final Logger logger;

    /**
     * Seconds an unauthenticated player with a known account may stay. It is multiplied by 20 into
     * ticks, so the default 60 becomes 1200 ticks. Zero or a negative value schedules no kick at
     * all.
     */
    private int loginTimeout;
    /**
     * Used instead of loginTimeout when AuthManager has no cached account for the UUID. The
     * default 120 becomes 2400 ticks.
     */
    private int registerTimeout;
    private String pleaseRegisterMessage;
    private String pleaseLoginMessage;
    private String successLoginMessage;
    private String loginTimeoutMessage;
    private String please2faMessage;
    private String ipLockedMessage;
    private String accountLockedMessage;
    private String premiumAutologinMessage;
    private String bedrockAutologinMessage;
    private String sessionResumeMessage;

    private boolean blindnessRestriction;
    /**
     * When false, showAuthTitle returns at once, so neither startAuthSession nor the reminders
     * show any title.
     */
    private boolean titlesEnabled;
    private int titleFadeIn;
    private int titleStay;
    private int titleFadeOut;
    private String registerTitle;
    private String registerSubtitle;
    private String loginTitle;
    private String loginSubtitle;

    /**
     * Position a player had before the auth spawn teleport. It is filled only when a spawn exists
     * and force-spawn is off, and it is taken back out by either onPlayerAuthenticate or
     * onPlayerQuit, whichever comes first.
     */
    private final Map<UUID, Location> savedLocations = new ConcurrentHashMap<>();
    /**
     * Integer ids are for the Bukkit scheduler and the ScheduledTask maps below are for the Folia
     * entity scheduler. Only one pair is filled for a given server, and cancelTasks drains all
     * four.
     */
    private final Map<UUID, Integer> reminderTaskIds = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> timeoutTaskIds = new ConcurrentHashMap<>();
    private final Map<UUID, ScheduledTask> reminderTasks = new ConcurrentHashMap<>();
    private final Map<UUID, ScheduledTask> timeoutTasks = new ConcurrentHashMap<>();
    /**
     * UUIDs whose stored token matched during pre-login. onPlayerJoin consumes the entry, so each
     * successful token check grants one resume.
     */
    private final Set<UUID> validSessionIds = ConcurrentHashMap.newKeySet();
    /**
     * Name seen at pre-login for a Bedrock UUID, kept so the join handler can put it back if the
     * server changed the player's name.
     */
    private final Map<UUID, String> bedrockPrefixNames = new ConcurrentHashMap<>();

    /**
     * Reads the same keys with the same defaults as loadConfig, so a missing key in either file
     * falls back to the built-in text or number.
     */
    public LoginListener(Plugin plugin, AuthManager authManager, PremiumLoginHandler premiumHandler,
                         AccountDatabase accountStore, TokenManager tokenManager, BruteForceGuard bruteForceGuard,
                         CaptchaManager captchaManager, TaskScheduler scheduler, Logger logger,
                         FileConfiguration config, FileConfiguration messagesConfig) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.premiumHandler = premiumHandler;
        this.accountStore = accountStore;
        this.tokenManager = tokenManager;
        this.bruteForceGuard = bruteForceGuard;
        this.captchaManager = captchaManager;
        this.scheduler = scheduler;
        this.logger = logger;

        this.loginTimeout = config.getInt("login-timeout", 60);
        this.registerTimeout = config.getInt("register-timeout", 120);
        this.pleaseRegisterMessage = messagesConfig.getString("auth.please-register", "<yellow>Please register using: <gold>/register <password> <confirmPassword></gold></yellow>");
        this.pleaseLoginMessage = messagesConfig.getString("auth.please-login", "<yellow>Please log in using: <gold>/login <password></gold></yellow>");
        this.successLoginMessage = messagesConfig.getString("auth.success-login", "<green>You have successfully logged in!</green>");
        this.loginTimeoutMessage = messagesConfig.getString("auth.login-timeout", "<red>Login timeout exceeded!</red>");
        this.please2faMessage = messagesConfig.getString("auth.please-2fa", "<yellow>Please verify your 2FA security code from your Authenticator app: <gold>/2fa verify <code></gold></yellow>");
        this.ipLockedMessage = messagesConfig.getString("bruteforce.ip-locked", "<red>Your IP address has been locked due to too many failed login attempts! Try again in {minutes} minutes.</red>");
        this.accountLockedMessage = messagesConfig.getString("bruteforce.account-locked", "<red>Your account has been locked due to too many failed login attempts! Try again in {minutes} minutes.</red>");
        this.premiumAutologinMessage = messagesConfig.getString("auth.premium-autologin", "<green>Secure premium login detected! You have been auto-logged in.</green>");
        this.bedrockAutologinMessage = messagesConfig.getString("auth.bedrock-autologin", "<green>Bedrock auto-login detected! You have been logged in.</green>");
        this.sessionResumeMessage = messagesConfig.getString("auth.session-resume", "<green>Secure login session resumed!</green>");

        this.blindnessRestriction = config.getBoolean("restrictions.blindness", true);
        this.titlesEnabled = config.getBoolean("titles.enabled", true);
        this.titleFadeIn = config.getInt("titles.fadeIn", 10);
        this.titleStay = config.getInt("titles.stay", 60);
        this.titleFadeOut = config.getInt("titles.fadeOut", 10);
        this.registerTitle = config.getString("titles.register.title", "<gradient:gold:yellow>solroraAuth</gradient>");
        this.registerSubtitle = config.getString("titles.register.subtitle", "<yellow>Please register using <gold>/register <password></gold></yellow>");
        this.loginTitle = config.getString("titles.login.title", "<gradient:gold:yellow>solroraAuth</gradient>");
        this.loginSubtitle = config.getString("titles.login.subtitle", "<yellow>Please login using <gold>/login <password></gold></yellow>");
    }

    /**
     * Re-reads every setting in place. The reminder and timeout lambdas read these fields each
     * time they run, so new messages show on the next reminder. A timeout length is fixed once
     * startAuthSession has scheduled it.
     */
    public void loadConfig(FileConfiguration config, FileConfiguration messagesConfig) {
        this.loginTimeout = config.getInt("login-timeout", 60);
        this.registerTimeout = config.getInt("register-timeout", 120);
        this.pleaseRegisterMessage = messagesConfig.getString("auth.please-register", "<yellow>Please register using: <gold>/register <password> <confirmPassword></gold></yellow>");
        this.pleaseLoginMessage = messagesConfig.getString("auth.please-login", "<yellow>Please log in using: <gold>/login <password></gold></yellow>");
        this.successLoginMessage = messagesConfig.getString("auth.success-login", "<green>You have successfully logged in!</green>");
        this.loginTimeoutMessage = messagesConfig.getString("auth.login-timeout", "<red>Login timeout exceeded!</red>");
        this.please2faMessage = messagesConfig.getString("auth.please-2fa", "<yellow>Please verify your 2FA security code from your Authenticator app: <gold>/2fa verify <code></gold></yellow>");
        this.ipLockedMessage = messagesConfig.getString("bruteforce.ip-locked", "<red>Your IP address has been locked due to too many failed login attempts! Try again in {minutes} minutes.</red>");
        this.accountLockedMessage = messagesConfig.getString("bruteforce.account-locked", "<red>Your account has been locked due to too many failed login attempts! Try again in {minutes} minutes.</red>");
        this.premiumAutologinMessage = messagesConfig.getString("auth.premium-autologin", "<green>Secure premium login detected! You have been auto-logged in.</green>");
        this.bedrockAutologinMessage = messagesConfig.getString("auth.bedrock-autologin", "<green>Bedrock auto-login detected! You have been logged in.</green>");
        this.sessionResumeMessage = messagesConfig.getString("auth.session-resume", "<green>Secure login session resumed!</green>");

        this.blindnessRestriction = config.getBoolean("restrictions.blindness", true);
        this.titlesEnabled = config.getBoolean("titles.enabled", true);
        this.titleFadeIn = config.getInt("titles.fadeIn", 10);
        this.titleStay = config.getInt("titles.stay", 60);
        this.titleFadeOut = config.getInt("titles.fadeOut", 10);
        this.registerTitle = config.getString("titles.register.title", "<gradient:gold:yellow>solroraAuth</gradient>");
        this.registerSubtitle = config.getString("titles.register.subtitle", "<yellow>Please register using <gold>/register <password></gold></yellow>");
        this.loginTitle = config.getString("titles.login.title", "<gradient:gold:yellow>solroraAuth</gradient>");
        this.loginSubtitle = config.getString("titles.login.subtitle", "<yellow>Please login using <gold>/login <password></gold></yellow>");
    }

    /**
     * Runs after every lower-priority pre-login handler and on an async thread, which is why the
     * blocking .get() calls below do not stall the main thread.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        String name = event.getName();
        UUID uuid = event.getUniqueId();
        // The textual IP is the key used for both the lockout check and the token validation.
        String ip = event.getAddress().getHostAddress();

        // The name is recorded before any early return, so the join handler can restore it
        // whichever branch is taken.
        if (isBedrockPlayer(uuid)) {
            bedrockPrefixNames.put(uuid, name);
        }

        // 1. IP Lockout check
        if (bruteForceGuard.isIpLocked(ip)) {
            // The remaining minutes fill the {minutes} placeholder, so a value of 15 yields "Try
            // again in 15 minutes" in the kick text.
            int mins = bruteForceGuard.getRemainingLockoutMinutes("ip", ip);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, Messages.format(ipLockedMessage.replace("{minutes}", String.valueOf(mins))));
            return;
        }

        // Floodgate bypass
        boolean floodgateBypass = false;
        // The flag stays false when the plugin is not a SolroraAuth or the config read throws. A
        // missing key, by contrast, reads as true.
        try {
            if (plugin instanceof SolroraAuth) {
                floodgateBypass = ((SolroraAuth) plugin).getConfigManager().getPremium().getBoolean("floodgate-auto-bypass", true);
            }
        } catch (Throwable ignored) {}
        // Bedrock players on this path skip the premium and account steps entirely and rely only
        // on the auto-login flag consumed in onPlayerJoin.
        if (floodgateBypass && isBedrockPlayer(uuid)) {
            authManager.setAutoLogin(uuid, true);
            return;
        }

        // 2. Premium detection
        if (premiumHandler != null) {
            // remove consumes the stored profile, looked up by lowercase name, so one verified
            // profile is applied to at most one pre-login.
            GameProfile premiumProfile = premiumHandler.getProfiles().remove(name.toLowerCase());
            if (premiumProfile != null) {
                // The id and name come from reflective helpers that try the field first and the
                // accessor second. If both fail, the RuntimeException leaves this handler, because
                // this call sits outside any try.
                UUID premiumUuid = getProfileId(premiumProfile);
                PlayerProfile bukkitProfile = Bukkit.createProfile(premiumUuid, getProfileName(premiumProfile));
                try {
                    // Every property, such as textures, is copied with its signature into the
                    // Paper profile. If copying fails, it is logged and the profile is still
                    // applied without properties.
                    Multimap<String, Property> properties = PremiumLoginHandler.getPropertiesMap(premiumProfile);
                    if (properties != null) {
                        for (Property property : properties.values()) {
                            String propName = getPropertyName(property);
                            String propValue = getPropertyValue(property);
                            String propSig = getPropertySignature(property);
                            bukkitProfile.setProperty(new ProfileProperty(propName, propValue, propSig));
                        }
                    }
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Failed to copy profile properties via reflection for " + name, e);
                }
                event.setPlayerProfile(bukkitProfile);
                // The flag is keyed by the premium UUID, matching the profile set on the event
                // just above.
                authManager.setAutoLogin(premiumUuid, true);
                return;
            } else {
                // Premium skin for cracked players using a premium username
                boolean crackedPremiumNames = true;
                // Both switches default to true, and a failed config read keeps those defaults.
                boolean fetchPremiumSkins = true;
                try {
                    if (plugin instanceof SolroraAuth) {
                        FileConfiguration config = ((SolroraAuth) plugin).getConfigManager().getPremium();
                        crackedPremiumNames = config.getBoolean("cracked-players.allow-premium-usernames", true);
                        fetchPremiumSkins = config.getBoolean("cracked-players.fetch-premium-skins", true);
                    }
                } catch (Throwable ignored) {}

                if (crackedPremiumNames && fetchPremiumSkins && !isBedrockPlayer(uuid)) {
                    try {
                        // These are two blocking lookups in sequence, name to premium UUID and
                        // then UUID to skin. The fallback profile keeps the connecting UUID and
                        // name and borrows only the textures property.
                        Optional<UUID> premiumUuidOpt = ((SolroraAuth) plugin).getCache().lookupUuid(name).get();
                        if (premiumUuidOpt.isPresent()) {
                            UUID fetchedUuid = premiumUuidOpt.get();
                            Optional<AuthCache.SkinData> skinOpt = ((SolroraAuth) plugin).getCache().lookupSkin(fetchedUuid).get();
                            if (skinOpt.isPresent()) {
                                AuthCache.SkinData skinData = skinOpt.get();
                                PlayerProfile fallbackProfile = Bukkit.createProfile(uuid, name);
                                fallbackProfile.setProperty(new ProfileProperty("textures", skinData.getValue(), skinData.getSignature()));
                                event.setPlayerProfile(fallbackProfile);
                            }
                        }
                    } catch (Throwable e) {
                        logger.log(Level.WARNING, "Failed to apply premium skin for cracked player " + name, e);
                    }
                }
            }
        }

        // 3. Session check
        try {
            // The lookup is blocking. The account is cached under the connecting UUID so the join
            // handler, reminders and titles can call getAccount without the database.
            AccountData account = accountStore.findAccount(name).get();
            if (account != null) {
                authManager.cacheAccount(uuid, account);

                // A premium account auto-logs in only when the connecting UUID equals its stored
                // premium UUID. A cracked join under the same name falls through to the token
                // check.
                if (account.isPremium() && uuid.toString().equals(account.getUuidPremium())) {
                    authManager.setAutoLogin(uuid, true);
                    return;
                }

                if (tokenManager.validateToken(account, ip)) {
                    String uuidStr = uuid.toString();
                    // A valid token is honoured only for a UUID the account already knows, offline
                    // or premium. A different UUID with the same name and IP still has to log in.
                    boolean isAccountUuid = uuidStr.equals(account.getUuidOffline()) || uuidStr.equals(account.getUuidPremium());
                    if (isAccountUuid) {
                        validSessionIds.add(uuid);
                    }
                }
            } else {
                // This is the standard Bukkit offline-mode UUID, derived from "OfflinePlayer:"
                // plus the name. A player named Alex joining with that exact UUID continues to
                // registration. Any other non-Bedrock UUID for an unknown name is auto-logged in.
                UUID offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                if (!uuid.equals(offlineUuid) && !isBedrockPlayer(uuid)) {
                    authManager.setAutoLogin(uuid, true);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error loading account data on pre-login for " + name, e);
        }
    }

    /**
     * The checks run in a fixed order. The auto-login flag wins over a resumed session, and only a
     * player with neither gets an auth session.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        String prefixedName = bedrockPrefixNames.get(uuid);
        // The name is restored immediately here and again one tick later. The delayed pass removes
        // the map entry, so the name is applied only while it still differs.
        if (prefixedName != null && !player.getName().equals(prefixedName)) {
            try {
                PlayerProfile oldProfile = player.getPlayerProfile();
                PlayerProfile newProfile = Bukkit.createProfile(uuid, prefixedName);
                newProfile.setProperties(oldProfile.getProperties());
                player.setPlayerProfile(newProfile);
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Failed to restore prefixed name for Bedrock player " + prefixedName, e);
            }
        }

        // The one-tick delay runs on the player's own scheduler, and the isOnline check covers a
        // player who left within that tick.
        scheduler.runForPlayerLater(player, () -> {
            if (!player.isOnline()) return;
            String bedrockName = bedrockPrefixNames.remove(uuid);
            if (bedrockName != null && !player.getName().equals(bedrockName)) {
                try {
                    PlayerProfile oldProfile = player.getPlayerProfile();
                    PlayerProfile newProfile = Bukkit.createProfile(uuid, bedrockName);
                    newProfile.setProperties(oldProfile.getProperties());
                    player.setPlayerProfile(newProfile);
                } catch (Throwable e) {
                    logger.log(Level.WARNING, "Failed to restore prefixed name on delayed task for Bedrock player " + bedrockName, e);
                }
            }
        }, 1L);

        // force-spawn defaults to false. A null spawn location disables both teleports below.
        boolean forceSpawnOnJoin = ((SolroraAuth) plugin).getConfigManager().getConfig().getBoolean("spawn.force-spawn", false);
        Location spawnLoc = ((SolroraAuth) plugin).getSpawnLocation();

        // For auto-logged players, isBedrockPlayer is checked again only to choose between the
        // Bedrock and premium greeting. The same sound key is used for both.
        if (authManager.isAutoLogin(player)) {
            authManager.completeAutoLogin(player);
            if (isBedrockPlayer(uuid)) {
                Messages.sendPrefixedMessage(player, bedrockAutologinMessage);
            } else {
                Messages.sendPrefixedMessage(player, premiumAutologinMessage);
            }
            Sounds.play(player, "premium-autologin");
            // Auto-logged players are sent to spawn only when force-spawn is on, and no return
            // location is saved for them.
            if (forceSpawnOnJoin && spawnLoc != null) {
                player.teleportAsync(spawnLoc);
            }
            return;
        }

        // remove returns true only when the entry existed and clears it at the same time, so a
        // later rejoin needs a fresh token check in pre-login.
        if (validSessionIds.remove(uuid)) {
            authManager.resumeSession(player);
            Messages.sendPrefixedMessage(player, sessionResumeMessage);
            Sounds.play(player, "session-autologin");
            if (forceSpawnOnJoin && spawnLoc != null) {
                player.teleportAsync(spawnLoc);
            }
            return;
        }

        startAuthSession(player);
    }

    /**
     * Tasks are cancelled first so no reminder or kick runs for a departing player. Then the
     * pre-spawn location is restored, so an unauthenticated quitter is moved back before captcha
     * and AuthManager state are cleared.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        cancelTasks(uuid);
        validSessionIds.remove(uuid);
        Location saved = savedLocations.remove(uuid);
        if (saved != null) {
            // Folia refuses a synchronous teleport.
            if (TaskScheduler.isFolia()) {
                player.teleportAsync(saved);
            } else {
                player.teleport(saved);
            }
        }
        captchaManager.clear(player);
        authManager.handleQuit(player);
    }

    /**
     * This puts an online player back into the auth flow. Because startAuthSession cancels earlier
     * tasks first, only one reminder series runs. The current position becomes the saved location
     * when force-spawn is off.
     */
    @EventHandler
    public void onPlayerLogout(PlayerLogoutEvent event) {
        Player player = event.getPlayer();
        startAuthSession(player);
    }

    @EventHandler
    public void onPlayerAuthenticate(PlayerAuthenticateEvent event) {
        Player player = event.getPlayer();
        // Removing the entry ensures the return teleport happens once. With force-spawn on,
        // nothing was saved and the player stays at spawn.
        Location loc = savedLocations.remove(player.getUniqueId());
        if (loc != null) {
            player.teleportAsync(loc);
        }
        // The inventory refresh is handed to runSync instead of being called inline.
        scheduler.runSync(player::updateInventory);

        // Admin update check
        if (player.isOp() || player.hasPermission("peyajauth.admin")) {
            // No message is sent while latestVersion is null. The version comparison ignores case.
            String latestVersion = ((SolroraAuth) plugin).getLatestVersion();
            if (latestVersion != null && !latestVersion.equalsIgnoreCase(plugin.getDescription().getVersion())) {
                player.sendMessage("§6[solroraAuth] §aA new update is available: §e" + latestVersion + " §a(Current: §e" + plugin.getDescription().getVersion() + "§a)");
                player.sendMessage("§aDownload it on Modrinth: §ehttps://modrinth.com/plugin/peyajauth");
            }
        }
    }

    /**
     * Shared by join and logout. It does nothing for players carrying NPC metadata.
     */
    private void startAuthSession(Player player) {
        // Skip NPCs
        if (player.hasMetadata("NPC")) {
            return;
        }

        UUID uuid = player.getUniqueId();
        // A series still running from the join (it stops only on its next run) would go on beside the new one
        cancelTasks(uuid);
        Location spawnLoc = ((SolroraAuth) plugin).getSpawnLocation();
        // Without a spawn location the player stays in place and nothing is saved. With
        // force-spawn on, the player is teleported but no return point is kept.
        if (spawnLoc != null) {
            boolean forceSpawnOnJoin = ((SolroraAuth) plugin).getConfigManager().getConfig().getBoolean("spawn.force-spawn", false);
            if (!forceSpawnOnJoin) {
                savedLocations.put(uuid, player.getLocation());
            }
            player.teleportAsync(spawnLoc);
        }
        showAuthTitle(player);

        // Start the captcha shortly after join when enabled
        if (captchaManager.isEnabled()) {
            scheduler.runForPlayerLater(player, () -> {
                if (player.isOnline()) {
                    captchaManager.start(player);
                }
            }, 5L);
        }

        // A cached account selects loginTimeout, otherwise registerTimeout. With the defaults, an
        // existing account gets 1200 ticks and a newcomer 2400.
        int timeout = authManager.getAccount(uuid) != null ? loginTimeout : registerTimeout;

        if (TaskScheduler.isFolia()) {
            // Folia path: the reminder runs on the player's entity scheduler with a 1-tick initial
            // delay and a 100-tick period, which is about every five seconds at 20 ticks per
            // second.
            ScheduledTask reminderTask = player.getScheduler().runAtFixedRate(plugin, (task) -> {
                if (authManager.isAuthenticated(player)) {
                    task.cancel();
                    // computeIfPresent cancels the timeout task. Returning null also removes it
                    // from timeoutTasks.
                    timeoutTasks.computeIfPresent(uuid, (k, timeoutTask) -> {
                        timeoutTask.cancel();
                        return null;
                    });
                    return;
                }
                if (captchaManager.isPending(player)) return;
                
                // The message priority is 2FA first, then register when no account is cached, then
                // login. This matches the order in showAuthTitle.
                if (authManager.isAwaitingTwoFactor(uuid)) {
                    Messages.sendPrefixedMessage(player, please2faMessage);
                } else if (authManager.getAccount(uuid) == null) {
                    Messages.sendPrefixedMessage(player, pleaseRegisterMessage);
                } else {
                    Messages.sendPrefixedMessage(player, pleaseLoginMessage);
                }
                showAuthTitle(player);
                Sounds.playWithVolume(player, "auth-reminder", 0.5f, 1.0f);
            }, null, 1L, 100L);
            reminderTasks.put(uuid, reminderTask);

            if (timeout > 0) {
                // The kick re-checks authentication when it fires, so a player who logged in is
                // not kicked even if this task was never cancelled.
                ScheduledTask timeoutTask = player.getScheduler().runDelayed(plugin, (t) -> {
                    if (!authManager.isAuthenticated(player)) {
                        player.kick(Messages.format(loginTimeoutMessage));
                    }
                }, null, timeout * 20L);
                timeoutTasks.put(uuid, timeoutTask);
            }
        } else {
            // Bukkit path: a 0-tick delay sends the first reminder at once, then one every 100
            // ticks. On authentication, cancelTasks stops this timer and the timeout by their
            // stored ids.
            int reminderTaskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                if (authManager.isAuthenticated(player)) {
                    cancelTasks(uuid);
                    return;
                }
                if (captchaManager.isPending(player)) return;

                if (authManager.isAwaitingTwoFactor(uuid)) {
                    Messages.sendPrefixedMessage(player, please2faMessage);
                } else if (authManager.getAccount(uuid) == null) {
                    Messages.sendPrefixedMessage(player, pleaseRegisterMessage);
                } else {
                    Messages.sendPrefixedMessage(player, pleaseLoginMessage);
                }
                showAuthTitle(player);
                Sounds.playWithVolume(player, "auth-reminder", 0.5f, 1.0f);
            }, 0L, 100L).getTaskId();
            reminderTaskIds.put(uuid, reminderTaskId);

            if (timeout > 0) {
                // This mirrors the Folia timeout. The delay is the chosen timeout in seconds times
                // 20 ticks.
                int timeoutTaskId = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (!authManager.isAuthenticated(player)) {
                        player.kick(Messages.format(loginTimeoutMessage));
                    }
                }, timeout * 20L).getTaskId();
                timeoutTaskIds.put(uuid, timeoutTaskId);
            }
        }
    }

    /**
     * The 2FA subtitle is fixed text, while the register and login pairs come from config. Fade,
     * stay and fade-out values are passed through unchanged.
     */
    private void showAuthTitle(Player player) {
        if (!titlesEnabled) return;
        UUID uuid = player.getUniqueId();
        if (authManager.isAwaitingTwoFactor(uuid)) {
            Messages.showTitle(player, loginTitle, "<yellow>Please verify 2FA: <gold>/2fa verify <code></gold></yellow>", titleFadeIn, titleStay, titleFadeOut);
        } else if (authManager.getAccount(uuid) == null) {
            Messages.showTitle(player, registerTitle, registerSubtitle, titleFadeIn, titleStay, titleFadeOut);
        } else {
            Messages.showTitle(player, loginTitle, loginSubtitle, titleFadeIn, titleStay, titleFadeOut);
        }
    }

    /**
     * Clears both the Bukkit id maps and the Folia task maps for the UUID. Absent entries are
     * skipped, so calling it for a player with no tasks does nothing.
     */
    private void cancelTasks(UUID uuid) {
        Integer rTaskId = reminderTaskIds.remove(uuid);
        if (rTaskId != null) Bukkit.getScheduler().cancelTask(rTaskId);

        Integer tTaskId = timeoutTaskIds.remove(uuid);
        if (tTaskId != null) Bukkit.getScheduler().cancelTask(tTaskId);

        ScheduledTask rTask = reminderTasks.remove(uuid);
        if (rTask != null) rTask.cancel();

        ScheduledTask tTask = timeoutTasks.remove(uuid);
        if (tTask != null) tTask.cancel();
    }

    /**
     * Tries the private "id" field first, then a public getId() method. If both fail, the cause is
     * wrapped in a RuntimeException.
     */
    private UUID getProfileId(GameProfile profile) {
        try {
            Field idField = profile.getClass().getDeclaredField("id");
            idField.setAccessible(true);
            return (UUID) idField.get(profile);
        } catch (Exception e) {
            try {
                return (UUID) profile.getClass().getMethod("getId").invoke(profile);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to get GameProfile ID", ex);
            }
        }
    }

    /**
     * Uses the same field-then-accessor order as getProfileId, with the "name" field and
     * getName().
     */
    private String getProfileName(GameProfile profile) {
        try {
            Field nameField = profile.getClass().getDeclaredField("name");
            nameField.setAccessible(true);
            return (String) nameField.get(profile);
        } catch (Exception e) {
            try {
                return (String) profile.getClass().getMethod("getName").invoke(profile);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to get GameProfile name", ex);
            }
        }
    }

    /**
     * A null UUID is never Bedrock, and any UUID whose upper 64 bits are zero always is. Otherwise
     * the Floodgate API is reached by reflection, only while that plugin is enabled. isFloodgateId
     * is tried first, then isFloodgatePlayer, and any failure gives false.
     */
    private boolean isBedrockPlayer(UUID uuid) {
        if (uuid == null) return false;
        if (uuid.getMostSignificantBits() == 0L) return true;
        try {
            if (!Bukkit.getPluginManager().isPluginEnabled("floodgate")) return false;
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object apiInstance = apiClass.getMethod("getInstance").invoke(null);
            try {
                if ((boolean) apiClass.getMethod("isFloodgateId", UUID.class).invoke(apiInstance, uuid)) return true;
            } catch (Throwable ignored) {}
            try {
                return (boolean) apiClass.getMethod("isFloodgatePlayer", UUID.class).invoke(apiInstance, uuid);
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Three strategies are tried in order: the getName() getter, a name() accessor, then the
     * private "name" field. The first that does not throw wins, and an empty string is the result
     * when all three fail.
     */
    private String getPropertyName(Property property) {
        try { return property.getName(); } catch (Throwable ignored) {}
        try { return (String) property.getClass().getMethod("name").invoke(property); } catch (Throwable ignored) {}
        try {
            var field = property.getClass().getDeclaredField("name");
            field.setAccessible(true);
            return (String) field.get(property);
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Uses the same three-step order as getPropertyName, with getValue(), value() and the "value"
     * field. It falls back to an empty string.
     */
    private String getPropertyValue(Property property) {
        try { return property.getValue(); } catch (Throwable ignored) {}
        try { return (String) property.getClass().getMethod("value").invoke(property); } catch (Throwable ignored) {}
        try {
            var field = property.getClass().getDeclaredField("value");
            field.setAccessible(true);
            return (String) field.get(property);
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Uses the same three-step order for the signature. It returns null when every attempt fails,
     * so the copied ProfileProperty is then built without a signature.
     */
    private String getPropertySignature(Property property) {
        try { return property.getSignature(); } catch (Throwable ignored) {}
        try { return (String) property.getClass().getMethod("signature").invoke(property); } catch (Throwable ignored) {}
        try {
            var field = property.getClass().getDeclaredField("signature");
            field.setAccessible(true);
            return (String) field.get(property);
        } catch (Throwable ignored) {}
        return null;
    }
}
