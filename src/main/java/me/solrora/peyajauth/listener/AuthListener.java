/*
 * Blocks most actions of a player who has not authenticated by cancelling Bukkit events at LOWEST
 * priority whenever isUnauthenticated reports true, and players tagged with "NPC" metadata are
 * always exempt. On join, after a one-tick delay, it stores the player's walk and fly speeds in
 * two maps, sets both to zero and may add blindness. A PlayerAuthenticateEvent or a quit takes the
 * stored speeds back out and removes the blindness. Commands pass only if they match the allowed
 * list, or only /2fa while the player awaits a second factor. Player-versus-player hit times go
 * into a static map that wasRecentlyInCombat reads.
 */
package me.solrora.peyajauth.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.solrora.peyajauth.auth.AuthManager;
import me.solrora.peyajauth.event.PlayerAuthenticateEvent;
import me.solrora.peyajauth.message.Messages;
import me.solrora.peyajauth.scheduler.TaskScheduler;
import me.solrora.peyajauth.security.CaptchaManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class AuthListener implements Listener {

    private final AuthManager authManager;
    private final CaptchaManager captchaManager;
    /**
     * Flags and text read from the config with true or fixed defaults; reload overwrites them, so
     * handlers use the new values from the next event on.
     */
    private boolean freezeBeforeLogin;
    private boolean disableDamage;
    private boolean disableHunger;
    private boolean blindnessEnabled;
    private String notLoggedInMessage;

    /**
     * Kept because onCommandPreprocess looks up the 2FA prompt on each blocked command, so a
     * reload changes that text too.
     */
    private FileConfiguration messages;
    /**
     * Holds lowercase entries that each start with a slash and has no duplicates;
     * onCommandPreprocess matches them as the whole first word of a message, and reload clears and
     * refills this same list.
     */
    private final List<String> allowedCommands;

    /**
     * Speeds a player had before the join task froze them, keyed by UUID; an entry lives from that
     * delayed task until authentication or quit removes it.
     */
    private final Map<UUID, Float> savedWalkSpeeds = new ConcurrentHashMap<>();
    private final Map<UUID, Float> savedFlySpeeds = new ConcurrentHashMap<>();

    /**
     * Static, so every AuthListener shares it and wasRecentlyInCombat can read it without an
     * instance; it holds the millisecond time of a player's last hit given or taken between two
     * players.
     */
    private static final Map<UUID, Long> lastCombatTimes = new ConcurrentHashMap<>();

    /**
     * True only if a hit was recorded less than the given seconds ago, e.g. a hit at 10000 ms
     * checked at 14500 ms with seconds 5 gives 4500 < 5000, so true; no record gives false. The
     * 1000L keeps the product in long arithmetic.
     */
    public static boolean wasRecentlyInCombat(UUID playerUuid, int seconds) {
        Long lastCombat = lastCombatTimes.get(playerUuid);
        if (lastCombat == null) return false;
        return (System.currentTimeMillis() - lastCombat) < (seconds * 1000L);
    }

    /**
     * Builds the command list from six built-in entries, then adds config entries after trimming,
     * lowercasing and adding a missing slash, so " Spawn " becomes "/spawn"; entries already
     * present are skipped.
     */
    public AuthListener(AuthManager authManager, CaptchaManager captchaManager, FileConfiguration config, FileConfiguration messages) {
        this.authManager = authManager;
        this.captchaManager = captchaManager;
        this.messages = messages; // Arayüz mesajlarını al
        this.freezeBeforeLogin = config.getBoolean("freeze-player-before-login", true);
        this.disableDamage = config.getBoolean("restrictions.disable-damage", true);
        this.disableHunger = config.getBoolean("restrictions.disable-hunger", true);
        this.blindnessEnabled = config.getBoolean("restrictions.blindness", true);
        this.notLoggedInMessage = messages.getString("auth.not-logged-in",
                "<red>You must authenticate to play on this server!</red>");

        this.allowedCommands = new ArrayList<>();
        allowedCommands.add("/login");
        allowedCommands.add("/register");
        allowedCommands.add("/captcha");
        allowedCommands.add("/l");
        allowedCommands.add("/reg");
        allowedCommands.add("/pin");

        List<String> configAllowed = config.getStringList("restrictions.allowed-commands");
        // Guards the loop in case the config call yields null.
        if (configAllowed != null) {
            for (String cmd : configAllowed) {
                String lowerCmd = cmd.toLowerCase().trim();
                if (!lowerCmd.startsWith("/")) lowerCmd = "/" + lowerCmd;
                if (!allowedCommands.contains(lowerCmd)) {
                    allowedCommands.add(lowerCmd);
                }
            }
        }
    }

    /**
     * Repeats the constructor's parsing but refills the existing list in place, since the field is
     * final; speeds already saved in the maps are left as they are.
     */
    public void reload(FileConfiguration config, FileConfiguration messages) {
        this.messages = messages;
        this.freezeBeforeLogin = config.getBoolean("freeze-player-before-login", true);
        this.disableDamage = config.getBoolean("restrictions.disable-damage", true);
        this.disableHunger = config.getBoolean("restrictions.disable-hunger", true);
        this.blindnessEnabled = config.getBoolean("restrictions.blindness", true);
        this.notLoggedInMessage = messages.getString("auth.not-logged-in",
                "<red>You must authenticate to play on this server!</red>");

        allowedCommands.clear();
        allowedCommands.add("/login");
        allowedCommands.add("/register");
        allowedCommands.add("/captcha");
        allowedCommands.add("/l");
        allowedCommands.add("/reg");
        allowedCommands.add("/pin");

        List<String> configAllowed = config.getStringList("restrictions.allowed-commands");
        if (configAllowed != null) {
            for (String cmd : configAllowed) {
                String lowerCmd = cmd.toLowerCase().trim();
                if (!lowerCmd.startsWith("/")) lowerCmd = "/" + lowerCmd;
                if (!allowedCommands.contains(lowerCmd)) {
                    allowedCommands.add(lowerCmd);
                }
            }
        }
    }

    /**
     * Every restriction below goes through this check, so an NPC-tagged player is never frozen,
     * blinded or blocked; everyone else depends on AuthManager.
     */
    private boolean isUnauthenticated(Player player) {
        if (player.hasMetadata("NPC")) return false;
        return !authManager.isAuthenticated(player);
    }

    // --------------------------------------------------------
    // 1. HAREKET VE BAĞLANTI KONTROLLERİ
    // --------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerMove(PlayerMoveEvent event) {
        // With freezing off, movement is not limited here, though the join task still sets both
        // speeds to zero.
        if (!freezeBeforeLogin) return;

        Player player = event.getPlayer();
        if (isUnauthenticated(player)) {
            // Only a horizontal change is undone, so a move from (10, 64, 5) to (10, 63, 5) passes
            // untouched and the player can still fall or turn the head.
            if (event.getFrom().getX() != event.getTo().getX() ||
                    event.getFrom().getZ() != event.getTo().getZ()) {

                Location to = event.getTo();
                Location from = event.getFrom();

                // Oyuncuyu sadece Y koordinatını koruyacak şekilde havada dondur (X ve Z hareketini iptal et)
                from.setY(to.getY());
                // Copying the target's yaw and pitch onto the old position lets the camera turn
                // even when the step is undone.
                from.setYaw(to.getYaw());
                from.setPitch(to.getPitch());
                event.setTo(from);
            }
        }
    }

    /**
     * Runs at MONITOR, so it reacts after other listeners have handled the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Runs one tick after joining, so the player must be checked again: they may have left or
        // already authenticated by then. "solroraAuth" must match the registered plugin name for the
        // task to be scheduled.
        new TaskScheduler(Bukkit.getPluginManager().getPlugin("solroraAuth")).runForPlayerLater(player, () -> {
            if (player.isOnline() && isUnauthenticated(player)) {
                // Hızlarını sakla
                savedWalkSpeeds.put(player.getUniqueId(), player.getWalkSpeed());
                savedFlySpeeds.put(player.getUniqueId(), player.getFlySpeed());
                player.setWalkSpeed(0.0f);
                player.setFlySpeed(0.0f);

                // Opsiyonel körlük efekti
                if(blindnessEnabled) {
                    // A duration of Integer.MAX_VALUE ticks keeps the blindness until it is
                    // removed; the amplifier is 1, and the two false arguments turn off ambient
                    // mode and particles.
                    player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
                }
            }
        }, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerAuthenticate(PlayerAuthenticateEvent event) {
        Player player = event.getPlayer();

        // Oyuncunun hız değerini geri yükle
        Float savedWalk = savedWalkSpeeds.remove(player.getUniqueId());
        Float savedFly = savedFlySpeeds.remove(player.getUniqueId());

        if (savedWalk != null) {
            player.setWalkSpeed(savedWalk);
        } else {
            player.setWalkSpeed(0.2f); // Varsayılan Walk hızı
        }

        if (savedFly != null) {
            player.setFlySpeed(savedFly);
        } else {
            player.setFlySpeed(0.1f); // Varsayılan Fly hızı
        }

        if(blindnessEnabled) {
            player.removePotionEffect(PotionEffectType.BLINDNESS);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Listelerden temizle
        Float savedWalk = savedWalkSpeeds.remove(player.getUniqueId());
        Float savedFly = savedFlySpeeds.remove(player.getUniqueId());
        // The saved speeds go back on, so the zero speeds are not kept in the player's data.
        if (savedWalk != null) player.setWalkSpeed(savedWalk);
        if (savedFly != null) player.setFlySpeed(savedFly);
        // Dropping the combat record makes wasRecentlyInCombat return false for this player after
        // a rejoin.
        lastCombatTimes.remove(player.getUniqueId());

        if(blindnessEnabled) {
            player.removePotionEffect(PotionEffectType.BLINDNESS);
        }
    }

    // --------------------------------------------------------
    // 2. KOMUT, SOHBET VE ETKİLEŞİM KONTROLLERİ
    // --------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Cancelling suppresses the chat message, and only the sender sees the not-logged-in text.
        if (isUnauthenticated(player)) {
            event.setCancelled(true);
            Messages.sendPrefixedMessage(player, notLoggedInMessage);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (isUnauthenticated(player)) {
            // The message is lowercased to match the lowercase list, so "/LOGIN secret" matches
            // "/login".
            String message = event.getMessage().toLowerCase();
            boolean isAllowed = false;

            // While a second factor is awaited, the normal list is not consulted at all, so even
            // /login is blocked and only /2fa passes.
            if (!authManager.isAwaitingTwoFactor(player.getUniqueId())) {
                for (String cmd : allowedCommands) {
                    // Requiring a following space or an exact match keeps "/logintest" from
                    // passing as "/login".
                    if (message.startsWith(cmd + " ") || message.equals(cmd)) {
                        isAllowed = true;
                        break;
                    }
                }
            } else {
                // 2FA doğrulama süreci için /2fa komutlarına izin ver
                if (message.startsWith("/2fa ") || message.equals("/2fa")) {
                    isAllowed = true;
                }
            }

            if (!isAllowed) {
                event.setCancelled(true);
                // The reply depends on 2FA state: the auth.please-2fa text with its default, or
                // else the not-logged-in text.
                if (authManager.isAwaitingTwoFactor(player.getUniqueId())) {
                    Messages.sendPrefixedMessage(player, messages.getString("auth.please-2fa",
                            "<yellow>Please verify your 2FA security code: <gold>/2fa verify <code></gold></yellow>"));
                } else {
                    Messages.sendPrefixedMessage(player, notLoggedInMessage);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockBreak(BlockBreakEvent event) {
        // This handler and the item and interaction handlers after it cancel silently and send no
        // message.
        if (isUnauthenticated(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (isUnauthenticated(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (isUnauthenticated(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (isUnauthenticated(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        if (isUnauthenticated(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerPickupItem(EntityPickupItemEvent event) {
        // Pickups by non-player entities are never touched.
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            if (isUnauthenticated(player)) event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player) {
            Player player = (Player) event.getPlayer();
            if (isUnauthenticated(player)) {
                // Opening is allowed while CaptchaManager reports an open captcha GUI, so the
                // captcha inventory can show; any other inventory is cancelled.
                if (!captchaManager.hasOpenGui(player)) {
                    event.setCancelled(true);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player) {
            Player player = (Player) event.getWhoClicked();
            if (isUnauthenticated(player)) {
                // Every click is cancelled so nothing can be moved, and in "gui" mode the raw slot
                // is still passed to CaptchaManager.handleClick.
                event.setCancelled(true);
                if (captchaManager.hasOpenGui(player) && "gui".equals(captchaManager.getMode())) {
                    captchaManager.handleClick(player, event.getRawSlot());
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCraftItem(CraftItemEvent event) {
        if (event.getWhoClicked() instanceof Player) {
            Player player = (Player) event.getWhoClicked();
            if (isUnauthenticated(player)) event.setCancelled(true);
        }
    }

    // --------------------------------------------------------
    // 3. HASAR KONTROLLERİ
    // --------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntityDamage(EntityDamageEvent event) {
        // This flag only covers damage the player takes; attacks by an unauthenticated player are
        // blocked in onEntityDamageByEntity regardless.
        if (!disableDamage) return;

        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            if (isUnauthenticated(player)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Doğrulanmamış oyuncuların saldırmasını engelle
        if (event.getDamager() instanceof Player) {
            Player player = (Player) event.getDamager();
            if (isUnauthenticated(player)) {
                event.setCancelled(true);
            }
        }

        // Oyuncular arası savaş zamanını kaydet
        if (!event.isCancelled() && event.getEntity() instanceof Player && event.getDamager() instanceof Player) {
            Player victim = (Player) event.getEntity();
            Player attacker = (Player) event.getDamager();
            long now = System.currentTimeMillis();

            lastCombatTimes.put(victim.getUniqueId(), now);
            lastCombatTimes.put(attacker.getUniqueId(), now);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        // When hunger is not disabled, food levels change as usual before login.
        if (!disableHunger) return;

        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            if (isUnauthenticated(player)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onVehicleEnter(VehicleEnterEvent event) {
        if (event.getEntered() instanceof Player) {
            Player player = (Player) event.getEntered();
            // Only players entering a vehicle are checked.
            if (isUnauthenticated(player)) event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onSwapHandItems(PlayerSwapHandItemsEvent event) {
        // Cancelling keeps a player from swapping the main-hand and off-hand items.
        if (isUnauthenticated(event.getPlayer())) {
            event.setCancelled(true);
        }
    }
}
