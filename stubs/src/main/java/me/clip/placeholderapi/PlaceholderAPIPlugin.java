// Stand-in for the PlaceholderAPI plugin, which the stand-in server always loads.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin named PlaceholderAPI; disabling it drops the registered expansions.
 */
public class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public void onDisable() {
        PlaceholderAPI.EXPANSIONS.clear();
    }
}
