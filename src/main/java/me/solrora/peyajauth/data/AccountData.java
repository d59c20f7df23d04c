/*
 * Each AuthManager change (changePassword, setPremium) rebuilds the account by passing every
 * getter back to the twelve-argument constructor in field order, so a new field must be added to
 * each of those copies. Times come from System.currentTimeMillis.
 */
package me.solrora.peyajauth.data;

/**
 * One row of the peyajauth_users table. Immutable: a change is saved as a new instance.
 */
public class AccountData {

    private final String username;
    private final String passwordHash;
    private final String uuidOffline;
    /**
     * Null for a password registration; an auto-created premium account stores the same UUID here
     * and in uuidOffline.
     */
    private final String uuidPremium;
    private final boolean premium;
    private final String ipAddress;
    private final long lastLogin;
    private final long firstJoin;
    /**
     * Null with an expiry of 0 until TokenManager starts a session.
     */
    private final String sessionToken;
    private final long sessionExpiry;
    private final String email;
    /**
     * Null or empty both mean 2FA is off, as login checks.
     */
    private final String twoFactorSecret;

    /**
     * Argument order follows the fields; the two UUIDs and the three String fields after ipAddress
     * share a type, so a swap compiles without error.
     */
    public AccountData(String username, String passwordHash, String uuidOffline, String uuidPremium, boolean premium,
                       String ipAddress, long lastLogin, long firstJoin, String sessionToken, long sessionExpiry,
                       String email, String twoFactorSecret) {
        this.username = username;
        this.passwordHash = passwordHash;
        this.uuidOffline = uuidOffline;
        this.uuidPremium = uuidPremium;
        this.premium = premium;
        this.ipAddress = ipAddress;
        this.lastLogin = lastLogin;
        this.firstJoin = firstJoin;
        this.sessionToken = sessionToken;
        this.sessionExpiry = sessionExpiry;
        this.email = email;
        this.twoFactorSecret = twoFactorSecret;
    }

    public String getUsername() {
        return username;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public String getUuidOffline() {
        return uuidOffline;
    }

    public String getUuidPremium() {
        return uuidPremium;
    }

    public boolean isPremium() {
        return premium;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public long getLastLogin() {
        return lastLogin;
    }

    public long getFirstJoin() {
        return firstJoin;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public long getSessionExpiry() {
        return sessionExpiry;
    }

    public String getEmail() {
        return email;
    }

    public String getTwoFactorSecret() {
        return twoFactorSecret;
    }
}
