// Stand-in for the Bukkit/Paper API's Player (no Minecraft client here): only the members that the plugin calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/**
 * A connected player.
 */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    InetSocketAddress getAddress();

    boolean isOp();

    void kick(Component reason);

    float getWalkSpeed();

    void setWalkSpeed(float value);

    float getFlySpeed();

    void setFlySpeed(float value);

    void playSound(Location location, String sound, float volume, float pitch);

    void updateInventory();

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);
}
