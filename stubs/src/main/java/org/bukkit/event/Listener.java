// Stand-in for the Bukkit API's Listener.
package org.bukkit.event;

/**
 * Holds @EventHandler methods.
 */
public interface Listener {
}
