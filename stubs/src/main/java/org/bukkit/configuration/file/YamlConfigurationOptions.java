// Stand-in for the Bukkit API's YamlConfigurationOptions: copyDefaults and header.
package org.bukkit.configuration.file;

/**
 * How a configuration is saved.
 */
public class YamlConfigurationOptions {
    private boolean copyDefaults;
    private String header;

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** When true, saving writes the defaults too, under the values that are set. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
