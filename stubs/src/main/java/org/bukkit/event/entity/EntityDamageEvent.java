// Stand-in for the Bukkit API's EntityDamageEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * An entity is damaged.
 */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    /**
     * Unlike Bukkit's, takes and keeps no damage cause or amount.
     */
    public EntityDamageEvent(Entity damagee) {
        super(damagee);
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
