// Stand-in for the Bukkit API's InventoryHolder.
package org.bukkit.inventory;

/**
 * Whatever an inventory belongs to.
 */
public interface InventoryHolder {
    Inventory getInventory();
}
