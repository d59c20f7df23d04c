/*
 * Builds every auth component from the configuration files, wires commands and listeners to them,
 * and implements SolroraAuthAPI by delegating to AuthManager. Startup order matters: PacketEvents
 * is loaded in onLoad and initialised in onEnable. Configuration is read before anything that
 * consumes it. Storage, hasher, TokenManager and BruteForceGuard exist before AuthManager, which
 * precedes the commands and listeners that receive it. reload re-reads the files and pushes new
 * values into components that stay alive. onDisable unwinds PacketEvents, the log filter, the
 * backup scheduler and storage.
 */
package me.solrora.peyajauth;

import java.lang.reflect.Field;
import java.util.UUID;

import me.solrora.peyajauth.api.SolroraAuthAPI;
import me.solrora.peyajauth.api.SolroraAuthProvider;
import me.solrora.peyajauth.auth.AuthManager;
import me.solrora.peyajauth.auth.PremiumLoginHandler;
import me.solrora.peyajauth.command.AuthCommand;
import me.solrora.peyajauth.command.EmailCommand;
import me.solrora.peyajauth.command.PlayerCommands;
import me.solrora.peyajauth.command.TwoFactorCommand;
import me.solrora.peyajauth.config.ConfigLoader;
import me.solrora.peyajauth.database.AccountDatabase;
import me.solrora.peyajauth.database.DatabaseBackup;
import me.solrora.peyajauth.email.AuthCache;
import me.solrora.peyajauth.email.EmailSender;
import me.solrora.peyajauth.gui.AdminGui;
import me.solrora.peyajauth.listener.AuthListener;
import me.solrora.peyajauth.listener.CommandLogFilter;
import me.solrora.peyajauth.listener.InventoryPacketListener;
import me.solrora.peyajauth.listener.LoginListener;
import me.solrora.peyajauth.message.Messages;
import me.solrora.peyajauth.message.Sounds;
import me.solrora.peyajauth.message.UpdateChecker;
import me.solrora.peyajauth.password.PasswordHasher;
import me.solrora.peyajauth.policy.PasswordPolicy;
import me.solrora.peyajauth.scheduler.TaskScheduler;
import me.solrora.peyajauth.security.BruteForceGuard;
import me.solrora.peyajauth.security.CaptchaManager;
import me.solrora.peyajauth.token.TokenManager;
import me.solrora.peyajauth.libs.bstats.bukkit.Metrics;
import me.solrora.peyajauth.libs.packetevents.api.factory.spigot.SpigotPacketEventsBuilder;
import me.solrora.peyajauth.libs.packetevents.impl.PacketEvents;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Core Plugin entry-point maintaining instances of all major system components and registering them to Bukkit.
 */
public class SolroraAuth extends JavaPlugin implements SolroraAuthAPI {

    /**
     * Created first in onEnable because the premium handler, AuthManager, AdminGui, LoginListener,
     * AuthCommand and the warm-up task all receive it.
     */
    private TaskScheduler taskRunner;
    private ConfigLoader configManager;
    private AccountDatabase storage;
    private PasswordHasher passwordHasher;
    private PasswordPolicy passwordPolicy;
    private AuthCache cache;
    private PremiumLoginHandler premiumHandler;
    private TokenManager tokenManager;
    private BruteForceGuard bruteForceGuard;
    private CaptchaManager captchaManager;
    private AuthManager authManager;
    private AdminGui adminGui;
    private CommandLogFilter commandLogFilter;
    private LoginListener loginListener;
    private AuthListener authListener;
    private PlayerCommands playerCommands;
    private AuthCommand authCommand;
    /**
     * Null when spawn.enabled is false or the configured world is not loaded; written by loadSpawn
     * and setSpawnLocation.
     */
    private Location spawnLocation;
    /**
     * Stays null until the asynchronous update check calls back.
     */
    private String latestVersion;
    private DatabaseBackup databaseBackup;
    private InventoryPacketListener packetListener;
    private EmailSender emailSender;
    private EmailCommand emailCommand;
    private TwoFactorCommand twoFactorCommand;

    /**
     * PacketEvents is built and loaded here, before enable, with its own update check turned off;
     * init follows in onEnable and terminate in onDisable.
     */
    @Override
    public void onLoad() {
        // Initialize PacketEvents package internally
        PacketEvents.setAPI(SpigotPacketEventsBuilder.build(this));
        PacketEvents.getAPI().getSettings().checkForUpdates(false).bStats(true);
        PacketEvents.getAPI().load();
    }

    @Override
    public void onEnable() {
        // Task Runner
        this.taskRunner = new TaskScheduler(this);

        // 1. Configs & Messages
        this.configManager = new ConfigLoader(this);
        FileConfiguration config = configManager.getConfig();
        // Spawn is resolved right after the config is read, looking the world up by name through
        // Bukkit.getWorld.
        loadSpawn(config);
        FileConfiguration messages = configManager.getMessages();
        FileConfiguration database = configManager.getDatabase();
        FileConfiguration premium = configManager.getPremium();

        // Setup messages prefix
        String prefix = messages.getString("prefix", "<gradient:gold:yellow>[solroraAuth]</gradient> ");
        Messages.setPrefix(prefix);

        // Initialize Sounds
        Sounds.init(this, config);

        // 2. Database Storage
        this.storage = new AccountDatabase(this.getDataFolder(), database, this.getLogger());

        // 3. Password Hasher & Policy
        String hashAlgorithm = config.getString("security.algorithm", "argon2");
        // Every hashing parameter is read whatever security.algorithm (default argon2) selects,
        // and all are handed to PasswordHasher together. These and the password rules below are
        // read only here; reload keeps the hasher and policy built at enable.
        String argon2type = config.getString("security.argon2.type", "id");
        int argon2memory = config.getInt("security.argon2.memory", 65536);
        int argon2iterations = config.getInt("security.argon2.iterations", 2);
        int argon2parallelism = config.getInt("security.argon2.parallelism", 2);
        int bcryptRounds = config.getInt("security.bcrypt.rounds", 10);

        this.passwordHasher = new PasswordHasher(hashAlgorithm, argon2memory, argon2iterations, argon2parallelism, argon2type, bcryptRounds);

        int minPassLen = config.getInt("password.minimum-length", 8);
        int maxPassLen = config.getInt("password.maximum-length", 64);
        boolean requireNumbers = config.getBoolean("password.require-number", true);
        boolean requireUppercase = config.getBoolean("password.require-uppercase", true);
        boolean requireLowercase = config.getBoolean("password.require-lowercase", true);
        boolean requireSymbols = config.getBoolean("password.require-symbol", false);
        this.passwordPolicy = new PasswordPolicy(minPassLen, maxPassLen, requireNumbers, requireUppercase, requireLowercase, requireSymbols);

        // 4. Initialize Cache & Premium Handlers
        String premiumExp = premium.getString("cache.expiration", "24h");
        // Falls back to 24 hours when the value is missing or unparseable; "24h" gives
        // 24*60*60*1000 = 86,400,000 ms.
        long premiumExpMillis = parseDuration(premiumExp, 24 * 60 * 60 * 1000L);
        this.cache = new AuthCache(premiumExpMillis, this.getLogger());

        // Initialize PacketEvents
        PacketEvents.getAPI().init();

        this.premiumHandler = new PremiumLoginHandler(this, taskRunner, storage, cache, this.getLogger());

        // Lowercased so Auto or STANDALONE match the checks below.
        String premiumMode = premium.getString("mode", "auto").toLowerCase();
        // BungeeCord forwarding comes from the spigot.yml setting; Velocity forwarding is probed
        // by reflection in detectVelocity.
        boolean bungeecord = Bukkit.spigot().getSpigotConfig().getBoolean("settings.bungeecord", false);
        boolean velocitySupport = detectVelocity();
        boolean isProxyActive = bungeecord || velocitySupport;

        // Enable standalone handler if mode is standalone or (auto and no proxy hooks)
        if ("standalone".equals(premiumMode) || ("auto".equals(premiumMode) && !isProxyActive)) {
            // Auto mode enables the handler only when neither BungeeCord nor Velocity forwarding
            // is detected; a mode other than standalone or auto leaves it created but never
            // enabled.
            this.premiumHandler.enable();
        } else {
            this.getLogger().info("Standalone premium auto-login handler disabled (Proxy forwarding detected: Bungee=" + bungeecord + ", Velocity=" + velocitySupport + ")");
        }

        // 5. Initialize Session & Rate Limiting
        long sessionTimeout = parseDuration(config.getString("session.timeout", "30m"), 30 * 60 * 1000L);
        // Defaults are 30 minutes for sessions and 7 days for remember-login, e.g. "7d" parses to
        // 7*24*60*60*1000 = 604,800,000 ms. reload re-reads the same four values into
        // TokenManager.
        long rememberTimeout = parseDuration(config.getString("remember-login.duration", "7d"), 7 * 24 * 60 * 60 * 1000L);
        boolean sessionEnabled = config.getBoolean("session.enabled", true);
        boolean rememberEnabled = config.getBoolean("remember-login.enabled", true);

        this.tokenManager = new TokenManager(storage, sessionEnabled, sessionTimeout, rememberEnabled, rememberTimeout);
        this.bruteForceGuard = new BruteForceGuard(config, messages);
        this.captchaManager = new CaptchaManager(this, config, messages);
        this.emailSender = new EmailSender(this);

        // 7. Setup Auth Manager & Listeners
        this.authManager = new AuthManager(this, storage, passwordHasher, passwordPolicy, tokenManager, bruteForceGuard, taskRunner);
        // AdminGui is also registered as a Bukkit listener further down.
        this.adminGui = new AdminGui(storage, authManager, passwordHasher, taskRunner);

        // 8. Database Backup Scheduler
        this.databaseBackup = new DatabaseBackup(this, this.getDataFolder(), config, database);
        // reload stops this instance and starts a fresh one built from the reloaded files.
        this.databaseBackup.start();

        // Warm up the password hashing engine asynchronously
        this.taskRunner.runAsync(() -> {
            this.getLogger().info("Warming up password hashing engine...");
            long start = System.currentTimeMillis();
            // Hashes a fixed string once off the main thread; the hash is discarded and only the
            // elapsed milliseconds are logged.
            passwordHasher.hash("solroraAuth_warmup_secure_string_12345");
            this.getLogger().info("Password hashing engine warmed up in " + (System.currentTimeMillis() - start) + "ms.");
        });

        // 9. Register Commands
        this.playerCommands = new PlayerCommands(authManager, bruteForceGuard, captchaManager, config, messages);
        this.authCommand = new AuthCommand(authManager, storage, configManager, taskRunner, adminGui, messages);
        this.emailCommand = new EmailCommand(this, authManager, storage, emailSender);
        this.twoFactorCommand = new TwoFactorCommand(this, authManager, storage);

        // Set command executors/tab completers
        String[] cmdKeys = {"register", "login", "logout", "changepassword", "unregister", "captcha"};
        // getCommand returns null for a name not declared in the plugin descriptor, so such a
        // command is skipped. The six player commands share one PlayerCommands instance as
        // executor and tab completer.
        for (String cmdKey : cmdKeys) {
            PluginCommand cmd = this.getCommand(cmdKey);
            if (cmd != null) {
                cmd.setExecutor(playerCommands);
                cmd.setTabCompleter(playerCommands);
            }
        }

        PluginCommand authCmd = this.getCommand("auth");
        if (authCmd != null) {
            authCmd.setExecutor(authCommand);
            authCmd.setTabCompleter(authCommand);
        }

        PluginCommand emailCmd = this.getCommand("email");
        if (emailCmd != null) {
            emailCmd.setExecutor(emailCommand);
            emailCmd.setTabCompleter(emailCommand);
        }

        PluginCommand twoFaCmd = this.getCommand("2fa");
        if (twoFaCmd != null) {
            twoFaCmd.setExecutor(twoFactorCommand);
            twoFaCmd.setTabCompleter(twoFactorCommand);
        }

        // 10. Register Listeners
        this.loginListener = new LoginListener(this, authManager, premiumHandler, storage, tokenManager, bruteForceGuard, captchaManager, taskRunner, this.getLogger(), config, messages);
        // LoginListener is built with the current config and messages and is refreshed through
        // loadConfig on reload.
        this.getServer().getPluginManager().registerEvents(this.loginListener, this);
        this.authListener = new AuthListener(authManager, captchaManager, config, messages);
        this.getServer().getPluginManager().registerEvents(this.authListener, this);
        this.getServer().getPluginManager().registerEvents(this.adminGui, this);
        this.packetListener = new InventoryPacketListener(this, authManager);
        // The packet listener goes to PacketEvents' own event manager rather than Bukkit's plugin
        // manager.
        PacketEvents.getAPI().getEventManager().registerListener(this.packetListener);
        // The filter is attached to Bukkit's global logger here and detached with restoreFilter in
        // onDisable.
        this.commandLogFilter = new CommandLogFilter(this, Bukkit.getLogger());
        this.getServer().getPluginManager().registerEvents(this.commandLogFilter, this);

        // 11. PlaceholderAPI Expansion
        if (this.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // PlaceholderHook is only constructed when PlaceholderAPI is present, so its
            // PlaceholderAPI superclass is needed only then.
            new PlaceholderHook(this, authManager, storage).register();
            this.getLogger().info("Successfully hooked into PlaceholderAPI.");
        }

        // 12. Register SolroraAuth Provider
        SolroraAuthProvider.register(this);

        // 13. bStats Metrics
        int pluginId = 32544;
        new Metrics(this, pluginId);

        // 14. Modrinth Update Checker
        new UpdateChecker(this, "peyajauth").checkForUpdates(latest -> {
            // Runs when the check completes; any version differing from the plugin descriptor's,
            // compared ignoring case, is logged as an available update.
            this.latestVersion = latest;
            if (!this.getDescription().getVersion().equalsIgnoreCase(latest)) {
                this.getLogger().warning("A new update is available: " + latest + " (Current: " + this.getDescription().getVersion() + ")");
                this.getLogger().warning("Download it here: https://modrinth.com/plugin/peyajauth");
            } else {
                this.getLogger().info("You are running the latest version of solroraAuth (" + latest + ").");
            }
        });

        this.getLogger().info("solroraAuth has been enabled successfully.");
    }

    @Override
    public void onDisable() {
        // Provider unregistration and PacketEvents termination run unconditionally; the later
        // components are null-checked, so disable still completes if enable stopped before
        // creating them.
        SolroraAuthProvider.unregister();
        PacketEvents.getAPI().terminate();
        if (commandLogFilter != null) {
            commandLogFilter.restoreFilter(Bukkit.getLogger());
        }
        if (databaseBackup != null) {
            databaseBackup.stop();
        }
        if (storage != null) {
            // Storage closes last, after the backup scheduler has been stopped.
            storage.close();
        }
        this.getLogger().info("solroraAuth has been disabled.");
    }

    @Override
    public boolean isAuthenticated(Player player) {
        // Like the other API methods, this relies on onEnable having set authManager.
        return authManager.isAuthenticated(player);
    }

    @Override
    public boolean isPremium(Player player) {
        return authManager.isPremium(player);
    }

    @Override
    public void login(Player player) {
        authManager.login(player);
    }

    @Override
    public void logout(Player player) {
        authManager.logout(player);
    }

    @Override
    public void register(Player player, String password) {
        // The password is passed as both the password and its confirmation; the player is messaged
        // when the returned future completes.
        authManager.registerAccount(player, password, password).thenAccept(result -> {
            if (result.isSuccess()) {
                Messages.sendPrefixedMessage(player, configManager.getMessages().getString("auth.success-register"));
            } else {
                String message = configManager.getMessages().getString(result.getMessageKey());
                FileConfiguration config = configManager.getConfig();
                // {max} becomes the per-IP account limit (default 2) for the max-accounts error
                // and the maximum password length (default 64) for every other key, while {min} is
                // always the minimum length. With defaults, any other failure message gets 8 and
                // 64. A message key missing from the file sends null.
                String max = String.valueOf(result.getMessageKey().equals("validation.max-accounts-exceeded")
                        ? config.getInt("security.max-accounts-per-ip", 2) : config.getInt("password.maximum-length", 64));
                Messages.sendPrefixedMessage(player, message == null ? null : message
                        .replace("{min}", String.valueOf(config.getInt("password.minimum-length", 8))).replace("{max}", max));
            }
        });
    }

    @Override
    public void forceLogin(Player player) {
        // Identical to login: both call AuthManager.login directly.
        authManager.login(player);
    }

    @Override
    public void unregister(Player player) {
        // Removes the account by player name, not UUID.
        authManager.unregister(player.getName());
    }

    /**
     * Reads the last character as the unit (s, m, h or d, any case) and the rest as a whole
     * number, e.g. "30m" gives 30*60*1000 = 1,800,000 ms. A string ending in a digit counts as
     * whole seconds: "45" parses "4" first, then the default branch parses "45" and returns
     * 45,000. Null, empty or unparseable input such as "10x" or "h" returns defaultMillis.
     */
    private long parseDuration(String duration, long defaultMillis) {
        if (duration == null || duration.isEmpty()) return defaultMillis;
        try {
            char unit = duration.charAt(duration.length() - 1);
            long num = Long.parseLong(duration.substring(0, duration.length() - 1));
            return switch (Character.toLowerCase(unit)) {
                case 's' -> num * 1000L;
                case 'm' -> num * 60 * 1000L;
                case 'h' -> num * 60 * 60 * 1000L;
                case 'd' -> num * 24 * 60 * 60 * 1000L;
                default -> Long.parseLong(duration) * 1000L;
            };
        } catch (Exception e) {
            return defaultMillis;
        }
    }

    /**
     * Returns true only when Paper reports Velocity forwarding enabled. It first walks
     * GlobalConfiguration.get().proxies.velocity.enabled by reflection, then tries the static
     * PaperConfig.velocitySupport field. When neither class or field exists, as on a server
     * without Paper, both attempts throw and the result is false.
     */
    private boolean detectVelocity() {
        // Velocity support setting inside Paper's GlobalConfiguration
        try {
            Class<?> globalConfig = Class.forName("io.papermc.paper.configuration.GlobalConfiguration");
            Object instance = globalConfig.getMethod("get").invoke(null);
            Field proxiesField = instance.getClass().getDeclaredField("proxies");
            proxiesField.setAccessible(true);
            Object proxies = proxiesField.get(instance);
            Field velocityField = proxies.getClass().getDeclaredField("velocity");
            velocityField.setAccessible(true);
            Object velocity = velocityField.get(proxies);
            Field enabledField = velocity.getClass().getDeclaredField("enabled");
            enabledField.setAccessible(true);
            return (boolean) enabledField.get(velocity);
        } catch (Exception ignored) {
        }

        try {
            // Fallback to the legacy PaperConfig field
            Class<?> paperConfig = Class.forName("com.destroystokyo.paper.PaperConfig");
            Field velocityField = paperConfig.getDeclaredField("velocitySupport");
            velocityField.setAccessible(true);
            return (boolean) velocityField.get(null);
        } catch (Exception ignored) {
        }

        return false;
    }

    public ConfigLoader getConfigManager() {
        return configManager;
    }

    public AccountDatabase getStorage() {
        return storage;
    }

    public AuthCache getCache() {
        return cache;
    }

    /**
     * Also read by PlaceholderHook for the loginattempts placeholder.
     */
    public BruteForceGuard getBruteForceGuard() {
        return bruteForceGuard;
    }

    @Override
    public boolean isBedrockPlayer(Player player) {
        if (player == null) return false;
        UUID uuid = player.getUniqueId();

        // UUIDs with zero most significant bits are treated as Bedrock (Floodgate) players
        if (uuid.getMostSignificantBits() == 0L) {
            return true;
        }

        try {
            // Floodgate is reached by reflection and only when the floodgate plugin is enabled.
            // isFloodgateId is tried first; if it returns false or cannot be called,
            // isFloodgatePlayer decides, and any failure there or earlier yields false.
            if (Bukkit.getPluginManager().isPluginEnabled("floodgate")) {
                Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                Object api = apiClass.getMethod("getInstance").invoke(null);

                try {
                    boolean isFloodgateId = (boolean) apiClass.getMethod("isFloodgateId", UUID.class).invoke(api, uuid);
                    if (isFloodgateId) return true;
                } catch (Throwable ignored) {}

                try {
                    return (boolean) apiClass.getMethod("isFloodgatePlayer", UUID.class).invoke(api, uuid);
                } catch (Throwable e) {
                    return false;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    public Location getSpawnLocation() {
        return spawnLocation;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setSpawnLocation(Location location) {
        this.spawnLocation = location;
    }

    /**
     * A Location is built only when spawn.enabled is true and the named world (default "world") is
     * loaded, using defaults 0, 64, 0 with zero yaw and pitch; every other case sets spawnLocation
     * to null. Called from onEnable and reload.
     */
    public void loadSpawn(FileConfiguration config) {
        if (config.getBoolean("spawn.enabled", false)) {
            String worldName = config.getString("spawn.world", "world");
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                double x = config.getDouble("spawn.x", 0.0);
                double y = config.getDouble("spawn.y", 64.0);
                double z = config.getDouble("spawn.z", 0.0);
                float yaw = (float) config.getDouble("spawn.yaw", 0.0);
                float pitch = (float) config.getDouble("spawn.pitch", 0.0);
                this.spawnLocation = new Location(world, x, y, z, yaw, pitch);
            } else {
                this.spawnLocation = null;
            }
        } else {
            this.spawnLocation = null;
        }
    }

    /**
     * Reloads all system configurations and applies them to the running components.
     */
    public void reload() {
        // Files are reloaded before any component reads them. Storage, the hasher, the password
        // policy and the premium handler keep the settings they were built with.
        configManager.reload();
        FileConfiguration config = configManager.getConfig();
        FileConfiguration messages = configManager.getMessages();

        // Reload messages prefix
        String prefix = messages.getString("prefix", "<gradient:gold:yellow>[solroraAuth]</gradient> ");
        Messages.setPrefix(prefix);

        // Reload Sounds
        Sounds.init(this, config);

        // Reload spawn configuration
        loadSpawn(config);

        // Reload session settings
        long sessionTimeout = parseDuration(config.getString("session.timeout", "30m"), 30 * 60 * 1000L);
        long rememberTimeout = parseDuration(config.getString("remember-login.duration", "7d"), 7 * 24 * 60 * 60 * 1000L);
        boolean sessionEnabled = config.getBoolean("session.enabled", true);
        boolean rememberEnabled = config.getBoolean("remember-login.enabled", true);
        // TokenManager is reconfigured in place rather than replaced, so the instance already held
        // by AuthManager and LoginListener picks up the new values.
        tokenManager.configure(sessionEnabled, sessionTimeout, rememberEnabled, rememberTimeout);

        // Reload bruteforce settings
        bruteForceGuard.reload(config, messages);
        captchaManager.reload(config, messages);

        // Restart storage backup
        if (databaseBackup != null) {
            // The old scheduler is stopped before its replacement, built from the reloaded config
            // and database files, starts; nothing happens if none was created.
            databaseBackup.stop();
            databaseBackup = new DatabaseBackup(this, this.getDataFolder(), config, configManager.getDatabase());
            databaseBackup.start();
        }

        // Reload other files (LoginListener, AuthListener, PlayerCommands, AuthCommand)
        if (loginListener != null) loginListener.loadConfig(config, messages);
        if (authListener != null) authListener.reload(config, messages);
        if (playerCommands != null) playerCommands.reload(config, messages);
        // AuthCommand only receives the reloaded messages file.
        if (authCommand != null) authCommand.reloadMessages(messages);
    }
}
