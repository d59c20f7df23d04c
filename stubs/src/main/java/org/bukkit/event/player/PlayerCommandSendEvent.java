// Stand-in for the Bukkit API's PlayerCommandSendEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * The server sends a player the commands it may use.
 */
public class PlayerCommandSendEvent extends PlayerEvent {
    public PlayerCommandSendEvent(Player player) {
        super(player);
    }
}
