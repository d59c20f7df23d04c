// Stand-in for the Bukkit API's FoodLevelChangeEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;

/**
 * An entity's food level changes.
 */
public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    public FoodLevelChangeEvent(HumanEntity what) {
        super(what);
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
