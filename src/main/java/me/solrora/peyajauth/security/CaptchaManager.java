/*
 * Tracks one captcha per player UUID and resolves it from either a typed code or an inventory
 * click. start creates the challenge for the configured mode: a code in pendingCodes, or a menu in
 * openGuis with its target slot in targetSlots. verify and handleClick consume these entries;
 * success removes them, while failure leaves them for another try. A solved captcha starts an
 * asynchronous account lookup that picks the login or register prompt, and clear drops all state
 * for a player.
 */
package me.solrora.peyajauth.security;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.solrora.peyajauth.SolroraAuth;
import me.solrora.peyajauth.message.Messages;
import me.solrora.peyajauth.message.Sounds;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The captcha a player solves after joining and before /login or /register is accepted. In "chat"
 * mode the player types a random code as /captcha &lt;code&gt;; in "gui" mode the player clicks the
 * one distinct item in a small inventory.
 */
public class CaptchaManager {
    /**
     * 36 characters, so a 5-character code has 36^5 = 60,466,176 possible values.
     */
    private static final String CODE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * Three rows; the target is any of slots 0 to 26.
     */
    private static final int GUI_SIZE = 27;
    private static final Material TARGET_ITEM = Material.LIME_STAINED_GLASS_PANE;
    private static final Material FILLER_ITEM = Material.GRAY_STAINED_GLASS_PANE;

    private final SolroraAuth plugin;
    private final SecureRandom random = new SecureRandom();
    /**
     * Chat mode: the code each player still has to type.
     */
    private final Map<UUID, String> pendingCodes = new ConcurrentHashMap<>();
    /**
     * Gui mode: the menu each player still has to solve; an entry here means a gui captcha is
     * pending.
     */
    private final Map<UUID, Inventory> openGuis = new ConcurrentHashMap<>();
    /**
     * Raw slot of the lime pane in that player's menu, kept in step with openGuis.
     */
    private final Map<UUID, Integer> targetSlots = new ConcurrentHashMap<>();

    private boolean enabled;
    private String mode;
    private int length;
    private FileConfiguration messages;

    public CaptchaManager(SolroraAuth plugin, FileConfiguration config, FileConfiguration messages) {
        this.plugin = plugin;
        reload(config, messages);
    }

    public void reload(FileConfiguration config, FileConfiguration messages) {
        this.enabled = config.getBoolean("captcha.enabled", false);
        // Any value other than gui, in any case, gives chat mode.
        this.mode = config.getString("captcha.mode", "chat").toLowerCase();
        // Values below 1 become 1, so a chat code is never empty.
        this.length = Math.max(1, config.getInt("captcha.length", 5));
        this.messages = messages;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getMode() {
        return mode;
    }

    public void start(Player player) {
        UUID uuid = player.getUniqueId();
        if ("gui".equals(mode)) {
            Inventory inventory = Bukkit.createInventory(null, GUI_SIZE,
                    Messages.format(messages.getString("captcha.gui-title", "<dark_gray>Captcha</dark_gray>")));
            int slot = random.nextInt(GUI_SIZE);
            fill(inventory, slot);
            targetSlots.put(uuid, slot);
            // Set before openInventory: AuthListener's InventoryOpenEvent handler refuses every
            // inventory to an unauthenticated player unless this is already true.
            openGuis.put(uuid, inventory);
            player.openInventory(inventory);
            Messages.send(player, messages.getString("captcha.gui-prompt", "<yellow>Click the <green>lime glass pane</green> to prove you are human.</yellow>"));
        } else {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < length; i++) {
                code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
            }
            // Replaces any earlier code of this player, so only the newest is accepted.
            pendingCodes.put(uuid, code.toString());
            Messages.send(player, messages.getString("captcha.chat-prompt", "<yellow>Please type <gold>/captcha {code}</gold> to prove you are human.</yellow>"), "{code}", code.toString());
        }
    }

    public boolean hasPendingCaptcha(Player player) {
        UUID uuid = player.getUniqueId();
        return pendingCodes.containsKey(uuid) || openGuis.containsKey(uuid);
    }

    public boolean isPending(Player player) {
        return hasPendingCaptcha(player);
    }

    public void verify(Player player, String code) {
        UUID uuid = player.getUniqueId();
        Inventory inventory = openGuis.get(uuid);
        if (inventory != null) {
            // In gui mode the code is not typed; /captcha opens the menu again if it was closed.
            player.openInventory(inventory);
            return;
        }
        String expected = pendingCodes.get(uuid);
        // Without a pending captcha the command does nothing.
        if (expected == null) {
            return;
        }
        // Case is ignored, so abc12 solves ABC12; a null code fails. On failure the code stays
        // pending for a retry.
        if (expected.equalsIgnoreCase(code)) {
            pendingCodes.remove(uuid);
            succeed(player);
        } else {
            fail(player);
        }
    }

    public boolean hasOpenGui(Player player) {
        return openGuis.containsKey(player.getUniqueId());
    }

    public void handleClick(Player player, int rawSlot) {
        UUID uuid = player.getUniqueId();
        Inventory inventory = openGuis.get(uuid);
        Integer target = targetSlots.get(uuid);
        // Clicks outside the captcha's own slots (the player's inventory, outside the window) are
        // ignored.
        if (inventory == null || target == null || rawSlot < 0 || rawSlot >= inventory.getSize()) {
            return;
        }
        // Entries are removed before closeInventory, so the player no longer counts as pending
        // when the menu closes.
        if (rawSlot == target) {
            openGuis.remove(uuid);
            targetSlots.remove(uuid);
            player.closeInventory();
            succeed(player);
        } else {
            // Moves the target to a different slot by drawing from 0 to size-2 and skipping the
            // old target: with target 10, a draw of 9 stays 9, 10 becomes 11, and 25 becomes 26.
            int slot = random.nextInt(inventory.getSize() - 1);
            if (slot >= target) slot++;
            fill(inventory, slot);
            targetSlots.put(uuid, slot);
            fail(player);
        }
    }

    /**
     * Removes every kind of pending state whatever the mode; for a player with none it changes
     * nothing.
     */
    public void clear(Player player) {
        UUID uuid = player.getUniqueId();
        pendingCodes.remove(uuid);
        openGuis.remove(uuid);
        targetSlots.remove(uuid);
    }

    /**
     * Rewrites every slot, so the previous lime pane becomes a filler.
     */
    private void fill(Inventory inventory, int targetSlot) {
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, new ItemStack(i == targetSlot ? TARGET_ITEM : FILLER_ITEM));
        }
    }

    private void fail(Player player) {
        Messages.send(player, messages.getString("captcha.failed", "<red>Incorrect captcha! Please try again.</red>"));
        Sounds.play(player, "captcha-failure");
    }

    private void succeed(Player player) {
        Messages.send(player, messages.getString("captcha.success", "<green>Captcha solved!</green>"));
        // Keeps the messages in use now, so the later prompt comes from them even if reload runs
        // meanwhile.
        FileConfiguration currentMessages = messages;
        // Whether the player still has to register or log in decides which prompt follows.
        plugin.getStorage().findAccount(player.getName()).thenAccept(account -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            if (account != null) {
                Messages.sendPrefixedMessage(player, currentMessages.getString("auth.please-login", "<yellow>Please log in using: <gold>/login <password></gold></yellow>"));
            } else {
                Messages.sendPrefixedMessage(player, currentMessages.getString("auth.please-register", "<yellow>Please register using: <gold>/register <password> <confirmPassword></gold></yellow>"));
            }
        }));
    }
}
