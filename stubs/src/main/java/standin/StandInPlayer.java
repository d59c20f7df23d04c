// Stand-in for the Minecraft server's player (no client, no world): state kept in fields, all the player is shown printed as "[<name>] <plain text>".
package standin;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import standin.net.Connection;
import standin.net.Slot;

/**
 * A joined player of the stand-in server.
 */
final class StandInPlayer implements Player {
    /**
     * Walk and fly speeds come from the server's saved data for the UUID. Tasks on getScheduler
     * depend on online. Permission checks and events go to the server's plugin manager.
     */
    private final StandInServer server;
    private final Connection connection;
    private final InetSocketAddress address;
    private final UUID uuid;
    private final Folia scheduler;
    private final Inventory inventory = new Inventory(null, 36, Component.text("Inventory"));
    private final Inventory crafting = new Inventory(null, 5, Component.text("Crafting"));
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private PlayerProfile profile;
    private Location location;
    private float walkSpeed = 0.2f;
    private float flySpeed = 0.1f;
    private InventoryView openView;
    volatile boolean online = true;

    StandInPlayer(StandInServer server, PlayerProfile profile, InetSocketAddress address, Connection connection) {
        this.server = server;
        this.profile = profile;
        this.uuid = profile.getId();
        this.address = address;
        this.connection = connection;
        this.scheduler = new Folia(server.scheduler, this);
        this.location = server.world.getSpawnLocation();
        float[] saved = server.playerData.get(uuid);
        if (saved != null) {
            this.walkSpeed = saved[0];
            this.flySpeed = saved[1];
        }
        inventory.setItem(0, new ItemStack(Material.STONE));
    }

    /** Prints each line as "[<name>] line". */
    void show(String text) {
        for (String line : text.split("\n")) {
            server.print("[" + getName() + "] " + line);
        }
    }

    Connection connection() {
        return connection;
    }

    void look() {
        show("location: " + location);
        show("walk speed: " + walkSpeed + ", fly speed: " + flySpeed);
        List<String> names = effects.keySet().stream().map(t -> t.getName().toLowerCase()).toList();
        show("effects: " + (names.isEmpty() ? "none" : String.join(", ", names)));
        show("open inventory: " + (openView == null ? "none" : StandInServer.plain(openView.title())));
        List<String> properties = profile.getProperties().stream().map(p -> p.getName() + (p.isSigned() ? " (signed)" : "")).toList();
        show("profile: " + uuid + " " + getName() + ", properties: " + (properties.isEmpty() ? "none" : String.join(", ", properties)));
        show(connection.describe());
    }

    void move(Location to) {
        this.location = to;
    }

    @Override
    public String getName() {
        return profile.getName();
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOp() {
        return server.ops.contains(getName().toLowerCase());
    }

    @Override
    public boolean hasPermission(String name) {
        return server.plugins.hasPermission(isOp(), name);
    }

    @Override
    public void sendMessage(String message) {
        show(StandInServer.plain(LegacyComponentSerializer.legacySection().deserialize(message)));
    }

    @Override
    public void sendMessage(Component message) {
        show(StandInServer.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        show("title: " + StandInServer.plain(title.title()) + " / " + StandInServer.plain(title.subtitle()));
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        show("sound: " + sound + " " + volume + " " + pitch);
    }

    @Override
    public void kick(Component reason) {
        server.kick(this, StandInServer.plain(reason));
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /**
     * Bukkit fires PlayerTeleportEvent and returns false when it is cancelled; here no event is
     * fired and the result is always true.
     */
    @Override
    public boolean teleport(Location location) {
        this.location = location.clone();
        show("teleported to " + location);
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        return CompletableFuture.completedFuture(teleport(location));
    }

    /**
     * Always false here, where Bukkit reports metadata set on the player.
     */
    @Override
    public boolean hasMetadata(String key) {
        return false;
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public float getWalkSpeed() {
        return walkSpeed;
    }

    /**
     * Bukkit throws IllegalArgumentException outside -1 to 1; this stub stores any value.
     */
    @Override
    public void setWalkSpeed(float value) {
        this.walkSpeed = value;
    }

    @Override
    public float getFlySpeed() {
        return flySpeed;
    }

    @Override
    public void setFlySpeed(float value) {
        this.flySpeed = value;
    }

    /**
     * Always true, replacing any effect of the same type; durations are ignored, so an effect
     * stays until removed, unlike Bukkit, where effects expire.
     */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    /** Closes what is open first; then fires InventoryOpenEvent and, unless cancelled, shows the title and items. */
    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        InventoryView view = new InventoryView(top, this);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.plugins.callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        show("opened inventory: " + StandInServer.plain(top.title()));
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item != null && !item.getType().isAir()) {
                show("  slot " + i + ": " + StandInServer.describe(item));
            }
        }
        return view;
    }

    /**
     * Bukkit fires InventoryCloseEvent here; this stub fires no event.
     */
    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view != null) {
            openView = null;
            show("closed inventory: " + StandInServer.plain(view.title()));
        }
    }

    /** The open view; else the player's own inventory under a crafting grid. */
    InventoryView getOpenInventory() {
        InventoryView view = openView;
        return view != null ? view : new InventoryView(crafting, this);
    }

    /** Sends window 0, the player's 36 slots, to the client. */
    @Override
    public void updateInventory() {
        List<Slot> slots = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            slots.add(item == null ? new Slot("air", 0) : new Slot(item.getType().name().toLowerCase(), item.getAmount()));
        }
        connection.sendWindowItems(0, slots);
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        PlayerProfile copy = new PlayerProfile(uuid, getName());
        copy.setProperties(profile.getProperties());
        return copy;
    }

    /** Takes the profile's name and properties; the UUID stays. */
    @Override
    public void setPlayerProfile(PlayerProfile profile) {
        PlayerProfile copy = new PlayerProfile(uuid, profile.getName());
        copy.setProperties(profile.getProperties());
        this.profile = copy;
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + getName() + "}";
    }
}
