// Stand-in for the Bukkit API's World: a name and a spawn point, no blocks.
package org.bukkit;

/**
 * A loaded world.
 */
public interface World {
    String getName();

    Location getSpawnLocation();
}
