// Stand-in for the Minecraft (Paper) server that loads the plugin: no world, no network, no protocol; a console drives players and events.
package standin;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.net.Connection;
import standin.web.WebStandIn;

/**
 * The stand-in server and the tests' harness. Everything logged and everything a player is shown is
 * printed and kept as output lines. The thread that calls start, line and tick is the main thread.
 */
public final class StandInServer implements Server {
    // Held here so the JUL logger (and the handler on it) is not collected.
    private static final Logger LOG = Logger.getLogger("standin");

    final File dir;
    final Logger logger = LOG;
    final Scheduler scheduler = new Scheduler();
    final Plugins plugins = new Plugins(this);
    final Set<String> ops = ConcurrentHashMap.newKeySet();
    // The walk and fly speeds kept at quit for the next join, as the server's player data keeps them.
    final Map<UUID, float[]> playerData = new ConcurrentHashMap<>();
    final World world = new World() {
        @Override
        public String getName() {
            return "world";
        }

        @Override
        public Location getSpawnLocation() {
            // The spawn is always (0, 64, 0) in this stub, unlike a real world, whose spawn is the
            // one it has stored or been set to.
            return new Location(this, 0, 64, 0);
        }
    };
    private final Folia folia = new Folia(scheduler, null);
    private final Console console = new Console();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private final List<String> lines = new ArrayList<>();
    private final Handler handler = new Handler() {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            print("[" + record.getLevel().getName() + "] " + formatter.formatMessage(record));
            for (Throwable t = record.getThrown(); t != null; t = t.getCause()) {
                print("  " + t);
            }
            if (record.getThrown() != null) {
                record.getThrown().printStackTrace();
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private volatile Thread mainThread = Thread.currentThread();
    private volatile boolean stopped;

    private StandInServer(File dir) {
        this.dir = dir;
        for (Handler old : LOG.getHandlers()) {
            LOG.removeHandler(old);
        }
        LOG.setUseParentHandlers(false);
        LOG.setFilter(null);
        LOG.setLevel(Level.INFO);
        LOG.addHandler(handler);
    }

    /**
     * Starts a server in dir: writes plugins/bStats/config.yml (enabled: false) when missing, loads the
     * plugins whose plugin.yml is on pluginLoader (may be null) and the jars in dir/plugins, and enables them.
     */
    public static StandInServer start(File dir, ClassLoader pluginLoader) {
        StandInServer server = new StandInServer(dir);
        Bukkit.setServer(server);
        try {
            File bStats = new File(dir, "plugins/bStats/config.yml");
            if (!bStats.exists()) {
                bStats.getParentFile().mkdirs();
                Files.writeString(bStats.toPath(), "enabled: false\n");
            }
            if (System.getProperty("standin.web.port") != null) {
                WebStandIn.route(Integer.getInteger("standin.web.port"));
            }
            server.plugins.load(pluginLoader);
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in server could not start in " + dir, e);
        }
        server.plugins.enableAll();
        server.logger.info("Done: the stand-in server is ready");
        return server;
    }

    /** One console line as typed: a player action, `stop`, or a console command. */
    public void line(String consoleLine) {
        mainThread = Thread.currentThread();
        String trimmed = consoleLine.trim();
        String[] a = trimmed.split(" +");
        try {
            switch (a[0].toLowerCase()) {
                case "" -> { }
                case "join" -> join(a);
                case "quit" -> quit(need(a[1]));
                case "op" -> {
                    ops.add(a[1].toLowerCase());
                    logger.info("Made " + a[1] + " a server operator");
                }
                case "say" -> {
                    String text = trimmed.split(" +", 3)[2];
                    if (text.startsWith("/")) {
                        command(need(a[1]), text);
                    } else {
                        chat(need(a[1]), text);
                    }
                }
                case "move" -> move(need(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                case "click" -> click(need(a[1]), Integer.parseInt(a[2]), a.length > 3 && a[3].equalsIgnoreCase("right"));
                case "hit" -> {
                    StandInPlayer attacker = need(a[1]);
                    fire(attacker, "hit " + a[2], new EntityDamageByEntityEvent(attacker, need(a[2])));
                }
                case "fire" -> fire(need(a[1]), a[2], event(need(a[1]), a[2]));
                case "look" -> need(a[1]).look();
                case "papi" -> plugins.getPlugin("PlaceholderAPI").getLogger().info(PlaceholderAPI.setPlaceholders(
                        getPlayerExact(a[1]) != null ? getPlayerExact(a[1]) : getOfflinePlayer(a[1]), trimmed.split(" +", 3)[2]));
                case "stop" -> stop();
                // Console input goes straight to the command here, with no ServerCommandEvent
                // fired first, unlike the real server, which lets plugins see and cancel console
                // commands through that event.
                default -> dispatchCommand(console, trimmed);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            print("Cannot run '" + trimmed + "': " + e.getMessage());
        }
    }

    /** Runs n ticks: what other threads handed to the main thread, then the due tasks. */
    public void tick(int n) {
        mainThread = Thread.currentThread();
        for (int i = 0; i < n && !stopped; i++) {
            for (Runnable r; (r = mainQueue.poll()) != null; ) {
                r.run();
            }
            scheduler.tick();
        }
    }

    public int mark() {
        synchronized (lines) {
            return lines.size();
        }
    }

    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** Ticks until an output line from fromMark on contains the text, and returns it; fails after 20 s. */
    public String await(int fromMark, String contains) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            List<String> since = lines();
            since = since.subList(Math.min(fromMark, since.size()), since.size());
            for (String line : since) {
                if (line.contains(contains)) {
                    return line;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No line containing '" + contains + "' in 20 s; lines since " + fromMark + ":\n" + String.join("\n", since));
            }
            tick(1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("Interrupted", e);
            }
        }
    }

    public Player player(String name) {
        return getPlayerExact(name);
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Kicks the players, disables the plugins, ends the tasks and clears Bukkit's server. */
    public void stop() {
        if (stopped) {
            return;
        }
        mainThread = Thread.currentThread();
        logger.info("Stopping the server");
        players.forEach(p -> kick(p, "Server closed"));
        try {
            plugins.disableAll();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not close the plugin jars", e);
        }
        stopped = true;
        scheduler.shutdown();
        LOG.removeHandler(handler);
        LOG.setFilter(null);
        Bukkit.setServer(null);
    }

    void print(String line) {
        synchronized (lines) {
            lines.add(line);
        }
        System.out.println(line);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    static String describe(ItemStack item) {
        String text = item.getType().name().toLowerCase() + " x" + item.getAmount();
        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName()) {
            text += " \"" + plain(meta.displayName()) + "\"";
        }
        if (meta.hasLore()) {
            text += " [" + String.join(" | ", meta.lore().stream().map(StandInServer::plain).toList()) + "]";
        }
        return text;
    }

    private StandInPlayer need(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** join <name> [ip] [uuid] | join <name> premium: the client connects, then pre-login (off the main thread), then the join. */
    private void join(String[] a) {
        String name = a[1];
        String ip = "127.0.0.1";
        UUID uuid = offlineUuid(name);
        boolean premium = false;
        for (int i = 2; i < a.length; i++) {
            if (a[i].equalsIgnoreCase("premium")) {
                premium = true;
            } else if (a[i].length() == 36) {
                uuid = UUID.fromString(a[i]);
            } else {
                ip = a[i];
            }
        }
        if (getPlayerExact(name) != null) {
            print("[" + name + "] is already online");
            return;
        }
        InetSocketAddress address = new InetSocketAddress(ip, 25565);
        Connection[] connection = new Connection[1];
        connection[0] = Connection.open(name, address, uuid, premium, line -> print("[" + name + "] " + line),
                (loginName, loginUuid) -> scheduler.pool.execute(() -> preLogin(loginName, loginUuid, address, connection)));
    }

    private void preLogin(String name, UUID uuid, InetSocketAddress address, Connection[] connection) {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, address.getAddress(), uuid);
        plugins.callEvent(event);
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[" + name + "] kicked: " + plain(event.kickMessage()));
            mainQueue.add(() -> connection[0].close());
            return;
        }
        PlayerProfile profile = event.getPlayerProfile();
        mainQueue.add(() -> joined(new StandInPlayer(this, profile, address, connection[0])));
    }

    private void joined(StandInPlayer player) {
        players.add(player);
        // Attached before the join event, so packets that its handlers cause already know the player.
        player.connection().attach(player);
        plugins.callEvent(new PlayerJoinEvent(player));
        if (player.online) {
            logger.info(player.getName() + " joined the game");
            player.updateInventory();
        }
    }

    void kick(StandInPlayer player, String reason) {
        if (player.online) {
            player.show("kicked: " + reason);
            quit(player);
        }
    }

    private void quit(StandInPlayer player) {
        if (!player.online) {
            return;
        }
        player.closeInventory();
        plugins.callEvent(new PlayerQuitEvent(player));
        playerData.put(player.getUniqueId(), new float[] {player.getWalkSpeed(), player.getFlySpeed()});
        player.online = false;
        players.remove(player);
        player.connection().close();
        logger.info(player.getName() + " left the game");
    }

    /** A typed command line ("/login x"): PlayerCommandPreprocessEvent, the log line, then the command. */
    private void command(StandInPlayer player, String text) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
        plugins.callEvent(event);
        if (!event.isCancelled()) {
            logger.info(player.getName() + " issued server command: " + event.getMessage());
            dispatchCommand(player, event.getMessage().substring(1));
        }
    }

    private void chat(StandInPlayer player, String text) {
        // AsyncPlayerChatEvent is fired here synchronously on the calling thread, whereas the real
        // server fires it for player chat off the main thread; the log line also ignores the
        // event's format, which the real server applies to the name and message.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        plugins.callEvent(event);
        if (!event.isCancelled()) {
            logger.info("<" + player.getName() + "> " + event.getMessage());
        }
    }

    private void move(StandInPlayer player, double x, double y, double z) {
        Location from = player.getLocation();
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch()));
        plugins.callEvent(event);
        player.move((event.isCancelled() ? event.getFrom() : event.getTo()).clone());
        player.show("at " + player.getLocation());
    }

    private void click(StandInPlayer player, int rawSlot, boolean right) {
        fire(player, "click " + rawSlot, new InventoryClickEvent(player.getOpenInventory(), rawSlot, right ? ClickType.RIGHT : ClickType.LEFT));
    }

    private static Event event(StandInPlayer player, String what) {
        return switch (what) {
            case "break" -> new BlockBreakEvent(player);
            case "place" -> new BlockPlaceEvent(player);
            case "interact" -> new PlayerInteractEvent(player);
            case "interact-entity" -> new PlayerInteractEntityEvent(player);
            case "drop" -> new PlayerDropItemEvent(player);
            case "pickup" -> new EntityPickupItemEvent(player);
            case "open" -> new InventoryOpenEvent(new InventoryView(new Inventory(null, 27, Component.text("Chest")), player));
            case "craft" -> new CraftItemEvent(new InventoryView(new Inventory(null, 10, Component.text("Crafting")), player), 0, ClickType.LEFT);
            case "food" -> new FoodLevelChangeEvent(player);
            case "vehicle" -> new VehicleEnterEvent(player);
            case "swap" -> new PlayerSwapHandItemsEvent(player);
            default -> throw new IllegalArgumentException("no event '" + what + "'");
        };
    }

    /** Fires the (cancellable) event and shows "<what> cancelled" or "<what> allowed". */
    private void fire(StandInPlayer player, String what, Event event) {
        plugins.callEvent(event);
        player.show(what + (((Cancellable) event).isCancelled() ? " cancelled" : " allowed"));
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return folia;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return folia;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A copy taken now, so players who join or quit later do not show in it, unlike Bukkit's
        // online-player collection, which is a live read-only view.
        return List.copyOf(players);
    }

    /** The online player with that name, else the one whose name starts with it most closely. */
    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        for (StandInPlayer p : players) {
            if (found == null && p.getName().toLowerCase().startsWith(name.toLowerCase())) {
                found = p;
            } else if (found != null && p.getName().toLowerCase().startsWith(name.toLowerCase())
                    && p.getName().length() < found.getName().length()) {
                found = p;
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : new OfflinePlayer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getUniqueId() {
                return offlineUuid(name);
            }

            @Override
            public boolean isOnline() {
                return false;
            }

            @Override
            public Player getPlayer() {
                return null;
            }
        };
    }

    @Override
    public World getWorld(String name) {
        // Only the one world is known, and the name must match exactly, case included; CraftBukkit
        // looks worlds up by lowercased name, so "World" finds it there but gives null here.
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return plugins.command(name);
    }

    /** Runs the command line (no "/") as the sender; an unknown command tells the sender so. */
    private boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = plugins.command(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, parts[0].toLowerCase(), Arrays.copyOfRange(parts, 1, parts.length));
    }

    @Override
    public boolean isPrimaryThread() {
        // Primary here means whichever thread last called line, tick or stop, so the answer
        // follows the test thread; on the real server the main thread stays the same for the
        // server's life.
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public YamlConfiguration getSpigotConfig() {
                // The file is read again on each call and gives an empty config when missing,
                // unlike the real server, which returns the spigot.yml it loaded at startup.
                return YamlConfiguration.loadConfiguration(new File(dir, "spigot.yml"));
            }
        };
    }

    /**
     * The console as a command sender: every permission; what it is sent is printed as "[CONSOLE] <plain text>".
     */
    private final class Console implements CommandSender {
        @Override
        public void sendMessage(String message) {
            sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
        }

        @Override
        public void sendMessage(Component message) {
            for (String line : plain(message).split("\n")) {
                print("[CONSOLE] " + line);
            }
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    }
}
