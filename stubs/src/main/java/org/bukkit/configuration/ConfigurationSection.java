// Stand-in for the Bukkit API's ConfigurationSection (MemorySection): a tree of values under dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a configuration: its values, and nested sections as values. A path such as "a.b.c" walks
 * the sections. A value missing here falls back to the root's defaults, unless the getter is given a
 * default of its own.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    protected ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    /** The defaults of the whole configuration; only the root has any. */
    public ConfigurationSection getDefaults() {
        return root == this ? null : root.getDefaults();
    }

    public Object get(String path) {
        ConfigurationSection defaults = root.getDefaults();
        return get(path, defaults == null ? null : defaults.get(full(path), null));
    }

    public Object get(String path, Object def) {
        String[] parts = path.split("\\.");
        ConfigurationSection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof ConfigurationSection next)) {
                return def;
            }
            section = next;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    /** Sets the value at the path, making the sections on the way; a Map becomes a section, null removes. */
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        ConfigurationSection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            ConfigurationSection next = section.map.get(parts[i]) instanceof ConfigurationSection s ? s
                    : new ConfigurationSection(root, section.full(parts[i]));
            section.map.put(parts[i], next);
            section = next;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            ConfigurationSection child = new ConfigurationSection(root, section.full(key));
            values.forEach((k, v) -> child.set(String.valueOf(k), v));
            section.map.put(key, child);
        } else {
            section.map.put(key, value);
        }
    }

    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    /** The list's plain values as strings; an empty list when there is none. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    /** The section's values as nested maps, with the defaults' values under them when asked. */
    protected Map<String, Object> toMap(ConfigurationSection defaults) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (defaults != null) {
            result.putAll(defaults.toMap(null));
        }
        map.forEach((key, value) -> {
            if (value instanceof ConfigurationSection section) {
                ConfigurationSection sub = defaults != null && defaults.map.get(key) instanceof ConfigurationSection d ? d : null;
                result.put(key, section.toMap(sub));
            } else {
                result.put(key, value);
            }
        });
        return result;
    }

    private String full(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }
}
