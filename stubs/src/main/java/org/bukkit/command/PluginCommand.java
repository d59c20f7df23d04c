// Stand-in for the Bukkit API's PluginCommand: a plugin.yml command with its executor and tab completer.
package org.bukkit.command;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * A command that a plugin declares in its plugin.yml.
 */
public final class PluginCommand extends Command {
    /**
     * Runs the executor only when one is set, the plugin is enabled and the sender passes the
     * permission test, and otherwise returns true, whereas Bukkit throws for a disabled plugin.
     */
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (executor == null || !owningPlugin.isEnabled() || !testPermission(sender)) {
            return true;
        }
        try {
            return executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLabel
                    + "' in plugin " + owningPlugin.getDescription().getFullName(), ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
