// Stand-in for the Minecraft server's plugin loader and plugin manager: plugin.yml, commands, permissions and event dispatch.
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads plugins from plugin.yml, keeps their commands and permission defaults, and hands events to
 * the @EventHandler methods, in EventPriority order, each getting its event type and subtypes.
 */
final class Plugins implements PluginManager {
    /**
     * load must run before enableAll. plugins keeps load order, which enableAll follows and
     * disableAll reverses. disablePlugin drops the plugin's handlers and cancels its tasks.
     * Handler lists are rebuilt and swapped whole, so callEvent reads them without a lock.
     */
    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<URLClassLoader> jarLoaders = new ArrayList<>();
    private volatile List<Handler> handlers = List.of();

    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    Plugins(StandInServer server) {
        this.server = server;
    }

    /** PlaceholderAPI, then each plugin.yml on the loader, then each jar in plugins/; then onLoad for all. */
    void load(ClassLoader loader) throws Exception {
        // A built-in PlaceholderAPI is added ahead of every jar; a real server has it only when
        // its own jar is installed.
        add(new PlaceholderAPIPlugin(), new PluginDescriptionFile("PlaceholderAPI", "2.11.6", PlaceholderAPIPlugin.class.getName()), null);
        if (loader != null) {
            for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
                load(url, loader);
            }
        }
        File[] jars = new File(server.dir, "plugins").listFiles((d, name) -> name.endsWith(".jar"));
        if (jars != null) {
            // Jars load in file name order only; depend, softdepend and loadbefore are not used to
            // order loading or enabling, as Bukkit does.
            Arrays.sort(jars);
            for (File jar : jars) {
                URLClassLoader jarLoader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
                jarLoaders.add(jarLoader);
                load(new URL("jar:" + jar.toURI() + "!/plugin.yml"), jarLoader);
            }
        }
        for (JavaPlugin plugin : plugins.values()) {
            plugin.getLogger().info("Loading " + plugin.getDescription().getFullName());
            plugin.onLoad();
        }
    }

    private void load(URL descriptionUrl, ClassLoader loader) {
        try {
            URLConnection connection = descriptionUrl.openConnection();
            connection.setUseCaches(false);
            PluginDescriptionFile description;
            try (InputStream in = connection.getInputStream()) {
                description = new PluginDescriptionFile(in);
            }
            if (plugins.containsKey(description.getName())) {
                server.logger.warning("Ambiguous plugin name '" + description.getName() + "': " + descriptionUrl + " is skipped");
                return;
            }
            Class<?> main = Class.forName(description.getMain(), true, loader);
            add((JavaPlugin) main.getDeclaredConstructor().newInstance(), description, descriptionUrl);
        } catch (Exception | LinkageError e) {
            server.logger.log(Level.SEVERE, "Could not load plugin from " + descriptionUrl, e);
        }
    }

    private void add(JavaPlugin plugin, PluginDescriptionFile description, URL descriptionUrl) {
        plugin.init(server, description, new File(server.dir, "plugins/" + description.getName()), descriptionUrl);
        plugins.put(description.getName(), plugin);
        description.getCommands().forEach((name, props) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            List<String> aliases = new ArrayList<>();
            if (props.get("aliases") instanceof List<?> list) {
                list.forEach(a -> aliases.add(String.valueOf(a)));
            } else if (props.get("aliases") != null) {
                aliases.add(String.valueOf(props.get("aliases")));
            }
            if (props.get("permission") != null) {
                command.setPermission(String.valueOf(props.get("permission")));
            }
            commands.putIfAbsent(name.toLowerCase(), command);
            commands.putIfAbsent(description.getName().toLowerCase() + ":" + name.toLowerCase(), command);
            aliases.forEach(a -> commands.putIfAbsent(a.toLowerCase(), command));
        });
        // Only each node's default is kept; children are ignored, so a child is not granted
        // through its parent as in Bukkit.
        description.getPermissions().forEach((node, props) ->
                permissionDefaults.put(node.toLowerCase(), String.valueOf(props.getOrDefault("default", "op"))));
    }

    void enableAll() {
        for (JavaPlugin plugin : new ArrayList<>(plugins.values())) {
            plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
            try {
                plugin.setEnabled(true);
            } catch (Throwable e) {
                server.logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), e);
                disablePlugin(plugin);
            }
        }
    }

    void disableAll() throws Exception {
        List<JavaPlugin> reverse = new ArrayList<>(plugins.values());
        Collections.reverse(reverse);
        reverse.forEach(this::disablePlugin);
        for (URLClassLoader loader : jarLoaders) {
            loader.close();
        }
    }

    PluginCommand command(String label) {
        return commands.get(label.toLowerCase());
    }

    /** Per plugin.yml: default true, false, op or not op; a node no plugin declares is for ops. */
    boolean hasPermission(boolean op, String node) {
        String value = permissionDefaults.getOrDefault(node.toLowerCase(), "op").toLowerCase().replaceAll("[^a-z!]", "");
        if (value.equals("true") || value.equals("false")) {
            return value.equals("true");
        }
        return value.startsWith("!") || value.startsWith("not") ? !op : op;
    }

    synchronized void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable e) {
                server.logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), e);
            }
        }
        List<Handler> kept = new ArrayList<>(handlers);
        kept.removeIf(h -> h.plugin == plugin);
        handlers = kept;
        server.scheduler.cancelTasks(plugin);
    }

    /**
     * Bukkit throws IllegalPluginAccessException when the plugin is not enabled; this stub
     * registers the handlers regardless.
     */
    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        List<Handler> all = new ArrayList<>(handlers);
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            all.add(new Handler(plugin, listener, method, annotation.priority(), annotation.ignoreCancelled()));
        }
        all.sort(Comparator.comparing(Handler::priority));
        handlers = all;
    }

    @Override
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.method.getParameterTypes()[0].isInstance(event)
                    || h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }
}
