/*
 * Builds an inventory menu listing stored accounts and turns clicks in it into account actions.
 * open loads every account asynchronously. Then, on the main thread, it puts one head per account
 * into consecutive slots and records the shown usernames, in the same order, in an AdminHolder.
 * onInventoryClick recognises the menu by that holder and maps the clicked raw slot back to a
 * username through the same list. It then either forces that online player's login, or unregisters
 * the account and calls open again so the menu is rebuilt from storage.
 */
package me.solrora.peyajauth.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.solrora.peyajauth.SolroraAuth;
import me.solrora.peyajauth.auth.AuthManager;
import me.solrora.peyajauth.data.AccountData;
import me.solrora.peyajauth.database.AccountDatabase;
import me.solrora.peyajauth.message.Messages;
import me.solrora.peyajauth.password.PasswordHasher;
import me.solrora.peyajauth.scheduler.TaskScheduler;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * The admin menu opened by /auth and /auth gui: one head per registered account (a single 54-slot
 * page). A left click forces an online player's login, a right click unregisters the account.
 */
public class AdminGui implements Listener {
    /**
     * Only the visible title; clicks recognise the menu by its AdminHolder, not by this text.
     */
    private static final String TITLE = "solroraAuth Admin";
    /**
     * Six rows of nine, and also the most accounts one menu shows.
     */
    private static final int SIZE = 54;

    private final AccountDatabase accountDatabase;
    private final AuthManager authManager;
    private final TaskScheduler scheduler;

    public AdminGui(AccountDatabase accountDatabase, AuthManager authManager, PasswordHasher passwordHasher, TaskScheduler scheduler) {
        this.accountDatabase = accountDatabase;
        this.authManager = authManager;
        this.scheduler = scheduler;
    }

    public void open(Player admin) {
        // The account list arrives off the main thread, so the menu is built inside runSync, where
        // inventories and players may be handled.
        accountDatabase.loadAllAccounts().thenAccept(accounts -> scheduler.runSync(() -> {
            // The admin may have left while accounts were loading; nothing is opened then.
            if (!admin.isOnline()) return;
            AdminHolder holder = new AdminHolder();
            Inventory inventory = Bukkit.createInventory(holder, SIZE, Component.text(TITLE));
            // The holder must exist before createInventory can take it, and its field is set right
            // after so getInventory returns this inventory.
            holder.inventory = inventory;
            // A new formatter for each opening, in the server's default time zone; the last login
            // is read as epoch milliseconds.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (AccountData account : accounts) {
                // Stops after 54 heads; any later accounts, in the order loadAllAccounts returned
                // them, are not shown.
                if (holder.names.size() >= SIZE) break;
                ItemStack item = new ItemStack(Material.PLAYER_HEAD);
                ItemMeta meta = item.getItemMeta();
                meta.displayName(Component.text(account.getUsername(), NamedTextColor.YELLOW));
                List<Component> lore = new ArrayList<>();
                lore.add(Component.text(account.isPremium() ? "Premium" : "Cracked", NamedTextColor.GRAY));
                lore.add(Component.text("Last IP: " + account.getIpAddress(), NamedTextColor.GRAY));
                lore.add(Component.text("Last login: " + dateFormat.format(new Date(account.getLastLogin())), NamedTextColor.GRAY));
                meta.lore(lore);
                item.setItemMeta(meta);
                // names.size() is the next free slot, so slot i shows names.get(i): the third
                // account goes to slot 2 and is then stored at index 2.
                inventory.setItem(holder.names.size(), item);
                holder.names.add(account.getUsername());
            }
            admin.openInventory(inventory);
        }));
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The top inventory decides, so clicks in the admin's own inventory below the menu are
        // caught as well.
        if (!(event.getView().getTopInventory().getHolder() instanceof AdminHolder holder)) return;
        // Nothing can be taken out of or put into the admin menu.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player admin)) return;
        int slot = event.getRawSlot();
        // Raw slots 0 to 53 are the menu and 54 upward the admin's own inventory; with 12
        // accounts, raw slot 40 or 60 is ignored.
        if (slot < 0 || slot >= holder.names.size()) return;
        String name = holder.names.get(slot);
        FileConfiguration messages = messages();

        if (event.getClick().isLeftClick()) {
            // Force login needs the player online under this stored name; otherwise the admin is
            // only told.
            Player target = Bukkit.getPlayerExact(name);
            if (target == null) {
                Messages.send(admin, messages.getString("admin.player-not-found", "<red>Player {player} was not found.</red>"), "{player}", name);
                return;
            }
            authManager.forceLogin(target);
            Messages.send(admin, messages.getString("admin.force-login-success", "<green>Successfully forced player {player} to log in.</green>"), "{player}", target.getName());
        } else if (event.getClick().isRightClick()) {
            // The message and the reopened menu run on the main thread once the account is
            // removed; open reloads from storage, so later heads shift down one slot.
            authManager.unregister(name).thenRun(() -> scheduler.runSync(() -> {
                Messages.send(admin, messages().getString("admin.unregister-success", "<green>Successfully unregistered player {player}.</green>"), "{player}", name);
                open(admin);
            }));
        }
    }

    // The live messages, so /auth reload applies here too.
    private static FileConfiguration messages() {
        // Looks the plugin up by the name solroraAuth and casts it to SolroraAuth.
        return ((SolroraAuth) Bukkit.getPluginManager().getPlugin("solroraAuth")).getConfigManager().getMessages();
    }

    /**
     * Marks the admin menu and remembers which account each slot shows.
     */
    private static final class AdminHolder implements InventoryHolder {
        /**
         * Usernames in slot order: index i is the account shown in slot i.
         */
        private final List<String> names = new ArrayList<>();
        private Inventory inventory;

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }
    }
}
