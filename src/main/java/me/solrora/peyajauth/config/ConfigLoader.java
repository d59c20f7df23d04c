/*
 * Loads five YAML files from the plugin data folder and keeps them for the getters. The
 * constructor calls reload, so each getter returns a loaded configuration once the object exists.
 * reload replaces all five, and saveConfig writes back only config.yml. Each file is copied from
 * the plugin's bundled resources when it is absent, and the bundled copy is also attached as
 * defaults, so keys missing from the user's file fall back to the shipped values.
 */
package me.solrora.peyajauth.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class ConfigLoader {

    private final Plugin plugin;
    private FileConfiguration config;
    private FileConfiguration messages;
    private FileConfiguration database;
    private FileConfiguration premium;
    private FileConfiguration permissions;

    public ConfigLoader(Plugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        this.config = loadConfig("config.yml");
        this.messages = loadConfig("messages.yml");
        this.database = loadConfig("database.yml");
        this.premium = loadConfig("premium.yml");
        this.permissions = loadConfig("permissions.yml");
    }

    /**
     * Shared by all five files; the file name is both the path under the data folder and the name
     * of the bundled resource.
     */
    private FileConfiguration loadConfig(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) {
            // Runs only when the file is absent, and the false flag means no existing file is
            // overwritten, so user edits survive a reload.
            plugin.saveResource(fileName, false);
        }
        FileConfiguration conf = YamlConfiguration.loadConfiguration(file);
        
        // Defaults come from the bundled copy even when the disk file exists; if nothing is
        // bundled under that name, the configuration simply has no defaults.
        InputStream defConfigStream = plugin.getResource(fileName);
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defConfigStream, StandardCharsets.UTF_8));
            conf.setDefaults(defConfig);
        }
        
        return conf;
    }

    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Writes only the config.yml object; an IOException is logged as severe and not rethrown.
     */
    public void saveConfig() {
        try {
            config.save(new File(plugin.getDataFolder(), "config.yml"));
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public FileConfiguration getMessages() {
        return messages;
    }

    public FileConfiguration getDatabase() {
        return database;
    }

    public FileConfiguration getPremium() {
        return premium;
    }

    public FileConfiguration getPermissions() {
        return permissions;
    }
}
