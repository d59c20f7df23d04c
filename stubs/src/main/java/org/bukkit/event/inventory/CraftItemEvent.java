// Stand-in for the Bukkit API's CraftItemEvent.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/**
 * A player takes the result out of a crafting grid.
 */
public class CraftItemEvent extends InventoryClickEvent {
    public CraftItemEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view, rawSlot, click);
    }
}
