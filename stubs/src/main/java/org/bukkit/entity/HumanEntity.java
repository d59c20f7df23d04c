// Stand-in for the Bukkit API's HumanEntity: opening and closing inventories.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * A human: can look into an inventory.
 */
public interface HumanEntity extends LivingEntity {
    /** Opens the inventory; null when an InventoryOpenEvent handler cancelled it. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
