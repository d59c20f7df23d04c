// Stand-in for the Bukkit API's Entity: identity, position and Folia's entity scheduler.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;

/**
 * Something in a world.
 */
public interface Entity {
    UUID getUniqueId();

    String getName();

    Location getLocation();

    boolean teleport(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location);

    boolean hasMetadata(String key);

    EntityScheduler getScheduler();
}
