// Stand-in for the Bukkit API's PluginDescriptionFile: what plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * A plugin's name, main class, version, commands and permissions.
 */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> map = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // A missing name, version or main becomes the text "null" here, where Bukkit's loader
        // throws InvalidDescriptionException instead.
        this.name = String.valueOf(map.get("name"));
        this.version = String.valueOf(map.get("version"));
        this.main = String.valueOf(map.get("main"));
        section(map.get("commands"), commands);
        section(map.get("permissions"), permissions);
    }

    private static void section(Object value, Map<String, Map<String, Object>> into) {
        if (value instanceof Map<?, ?> entries) {
            entries.forEach((key, props) -> {
                Map<String, Object> copy = new LinkedHashMap<>();
                if (props instanceof Map<?, ?> m) {
                    m.forEach((k, v) -> copy.put(String.valueOf(k), v));
                }
                into.put(String.valueOf(key), copy);
            });
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    /** Each command's plugin.yml properties (aliases, permission, usage, …) by command name. */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Each permission's plugin.yml properties (default, …) by permission node. */
    public Map<String, Map<String, Object>> getPermissions() {
        return permissions;
    }
}
