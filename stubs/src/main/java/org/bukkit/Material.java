// Stand-in for the Bukkit API's Material: only the item kinds in use, no block data.
package org.bukkit;

/**
 * An item kind.
 */
public enum Material {
    AIR, STONE, PLAYER_HEAD, GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE;

    public boolean isAir() {
        return this == AIR;
    }
}
