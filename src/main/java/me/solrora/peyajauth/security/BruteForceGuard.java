/*
 * Counts failed logins per lowercased username and, when IP locking is on, per IP, and locks a key
 * for a cooldown once its count reaches maxAttempts. Both maps share string keys prefixed "user:"
 * or "ip:": recordFailure raises counts and sets expiries, isUserLocked and isIpLocked check them
 * and drop expired entries, and clearFailures wipes both keys. Each failure can also alert online
 * holders of peyajauth.admin and the console.
 */
package me.solrora.peyajauth.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.solrora.peyajauth.message.Messages;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

public class BruteForceGuard {

    private boolean enabled;
    private int maxAttempts;
    private long cooldownMillis;
    private boolean ipLockEnabled;
    private boolean adminNotifications;
    private String alertFormat;

    /**
     * Counts keep rising after a lock is set and reset only when isLockedKey meets an expired lock
     * or clearFailures runs.
     */
    private final Map<String, Integer> failureCounts = new ConcurrentHashMap<>();

    /**
     * Values are epoch milliseconds at which a lock ends.
     */
    private final Map<String, Long> lockoutExpiries = new ConcurrentHashMap<>();

    public BruteForceGuard(FileConfiguration config, FileConfiguration messages) {
        this.enabled = config.getBoolean("brute-force.enabled", true);
        this.maxAttempts = config.getInt("brute-force.max-attempts", 5);
        int cooldownMinutes = config.getInt("brute-force.cooldown-minutes", 10);
        // Minutes become milliseconds in long arithmetic: the default 10 gives 600000.
        this.cooldownMillis = cooldownMinutes * 60L * 1000L;
        this.ipLockEnabled = config.getBoolean("brute-force.ip-lock-enabled", true);
        this.adminNotifications = config.getBoolean("brute-force.admin-notifications", true);
        this.alertFormat = messages.getString("bruteforce.admin-alert",
                "<gold>[solroraAuth ALERT] Player {player} (IP: {ip}) has failed {attempts} login attempts!</gold>");
    }

    public void reload(FileConfiguration config, FileConfiguration messages) {
        this.enabled = config.getBoolean("brute-force.enabled", true);
        this.maxAttempts = config.getInt("brute-force.max-attempts", 5);
        int cooldownMinutes = config.getInt("brute-force.cooldown-minutes", 10);
        this.cooldownMillis = cooldownMinutes * 60L * 1000L;
        this.ipLockEnabled = config.getBoolean("brute-force.ip-lock-enabled", true);
        this.adminNotifications = config.getBoolean("brute-force.admin-notifications", true);
        this.alertFormat = messages.getString("bruteforce.admin-alert",
                "<gold>[solroraAuth ALERT] Player {player} (IP: {ip}) has failed {attempts} login attempts!</gold>");
    }

    public boolean isIpLocked(String ip) {
        // IP locks apply only when both switches are on.
        if (!enabled || !ipLockEnabled) return false;
        return isLockedKey("ip:" + ip);
    }

    public boolean isUserLocked(String username) {
        if (!enabled) return false;
        return isLockedKey("user:" + username.toLowerCase());
    }

    /**
     * On an expired lock the count goes too, so the next failure starts again from 1; a key that
     * has a count but was never locked returns false.
     */
    private boolean isLockedKey(String key) {
        Long expiry = lockoutExpiries.get(key);
        if (expiry == null) return false;

        if (System.currentTimeMillis() > expiry) {
            lockoutExpiries.remove(key);
            failureCounts.remove(key);
            return false;
        }
        return true;
    }

    public void recordFailure(String username, String ip) {
        if (!enabled) return;

        String userKey = "user:" + username.toLowerCase();
        String ipKey = "ip:" + ip;

        // merge adds one atomically; with maxAttempts 5 the fifth failure sets a lock, and every
        // later failure resets the expiry to a fresh full cooldown.
        int userCount = failureCounts.merge(userKey, 1, Integer::sum);
        if (userCount >= maxAttempts) {
            lockoutExpiries.put(userKey, System.currentTimeMillis() + cooldownMillis);
        }

        if (ipLockEnabled) {
            int ipCount = failureCounts.merge(ipKey, 1, Integer::sum);
            if (ipCount >= maxAttempts) {
                lockoutExpiries.put(ipKey, System.currentTimeMillis() + cooldownMillis);
            }
        }

        if (adminNotifications) {
            MiniMessage mm = MiniMessage.miniMessage();
            // The name is escaped before it goes into the MiniMessage alert, so tags in it are not
            // rendered; the attempt count shown is the user count, not the IP count.
            String safeUser = mm.escapeTags(username);

            String alertMessage = alertFormat
                    .replace("{player}", safeUser)
                    .replace("{ip}", ip)
                    .replace("{attempts}", String.valueOf(userCount));

            // Notify online admins
            Bukkit.getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("peyajauth.admin"))
                    .forEach(p -> Messages.sendMessage(p, alertMessage));

            // Log to console
            Bukkit.getLogger().warning("[solroraAuth ALERT] Player " + username + " (IP: " + ip + ") failed " + userCount + " login attempts!");
        }
    }

    /**
     * Runs even when the guard is disabled.
     */
    public void clearFailures(String username, String ip) {
        String userKey = "user:" + username.toLowerCase();
        String ipKey = "ip:" + ip;

        failureCounts.remove(userKey);
        lockoutExpiries.remove(userKey);

        failureCounts.remove(ipKey);
        lockoutExpiries.remove(ipKey);
    }

    /**
     * The user's current count of failed logins.
     */
    public int getFailureCount(String username) {
        return failureCounts.getOrDefault("user:" + username.toLowerCase(), 0);
    }

    /**
     * A type of "ip" in any case picks the ip prefix, anything else the user prefix, and the id is
     * lowercased either way. The minutes are rounded up, so 61000 ms left gives ceil(1.02) = 2; an
     * expired entry returns 0 and stays in the map.
     */
    public int getRemainingLockoutMinutes(String type, String id) {
        String key = ("ip".equalsIgnoreCase(type) ? "ip:" : "user:") + id.toLowerCase();
        Long expiry = lockoutExpiries.get(key);
        if (expiry == null) return 0;

        long remaining = expiry - System.currentTimeMillis();
        if (remaining <= 0) return 0;

        return (int) Math.ceil(remaining / 60000.0);
    }
}
