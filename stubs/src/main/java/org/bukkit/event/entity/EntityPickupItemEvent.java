// Stand-in for the Bukkit API's EntityPickupItemEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

/**
 * An entity picks up an item.
 */
public class EntityPickupItemEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    public EntityPickupItemEvent(LivingEntity entity) {
        super(entity);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
