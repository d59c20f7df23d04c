// Stand-in for the Bukkit/Paper API's AsyncPlayerPreLoginEvent.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;

/**
 * A player is about to join; fired off the main thread. A disallowed result refuses the login.
 */
public class AsyncPlayerPreLoginEvent extends Event {
    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private PlayerProfile profile;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    /** The name joining, which the profile set on the event replaces. */
    public String getName() {
        return profile != null ? profile.getName() : name;
    }

    /** The UUID joining, which the profile set on the event replaces. */
    public UUID getUniqueId() {
        return profile != null ? profile.getId() : uniqueId;
    }

    public InetAddress getAddress() {
        return address;
    }

    public PlayerProfile getPlayerProfile() {
        return profile != null ? profile : new PlayerProfile(uniqueId, name);
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component kickMessage() {
        return message;
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = message;
    }

    /**
     * Whether the player may join.
     */
    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }
}
