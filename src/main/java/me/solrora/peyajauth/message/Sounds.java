package me.solrora.peyajauth.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Plays the sounds configured under config.yml {@code sounds} (a Minecraft sound name, volume and
 * pitch for each key that the plugin plays). An unknown key, an empty sound name or
 * {@code sounds.enabled: false} plays nothing.
 */
public final class Sounds {

    private static final Map<String, SoundSetting> SOUNDS = new ConcurrentHashMap<>();

    private static boolean enabled;

    private Sounds() {
    }

    /**
     * Reads the {@code sounds} section again; called on enable and on reload.
     */
    public static void init(Plugin plugin, FileConfiguration config) {
        SOUNDS.clear();
        enabled = config.getBoolean("sounds.enabled", true);
        load(config, "register-success", "entity.player.levelup", 1.0, 1.0);
        load(config, "login-success", "entity.experience_orb.pickup", 1.0, 1.0);
        load(config, "login-failure", "entity.villager.no", 1.0, 1.0);
        load(config, "brute-force-lock", "block.anvil.land", 1.0, 0.5);
        load(config, "captcha-failure", "block.note_block.bass", 1.0, 0.5);
        load(config, "auth-reminder", "block.note_block.pling", 1.0, 1.0);
        load(config, "premium-autologin", "entity.player.levelup", 1.0, 1.5);
        load(config, "session-autologin", "entity.experience_orb.pickup", 1.0, 1.2);
    }

    private static void load(FileConfiguration config, String key, String sound, double volume, double pitch) {
        String name = config.getString("sounds." + key + ".sound", sound);
        // An empty name turns off this one sound.
        if (name == null || name.isEmpty()) return;
        SOUNDS.put(key, new SoundSetting(name,
                (float) config.getDouble("sounds." + key + ".volume", volume),
                (float) config.getDouble("sounds." + key + ".pitch", pitch)));
    }

    /**
     * Plays the sound of {@code key} at the player with its configured volume and pitch.
     */
    public static void play(Player player, String key) {
        SoundSetting setting = SOUNDS.get(key);
        if (setting == null) return;
        playWithVolume(player, key, setting.volume(), setting.pitch());
    }

    /**
     * Plays the sound of {@code key} at the player with the given volume and pitch.
     */
    public static void playWithVolume(Player player, String key, float volume, float pitch) {
        SoundSetting setting = SOUNDS.get(key);
        if (!enabled || setting == null) return;
        player.playSound(player.getLocation(), setting.sound(), volume, pitch);
    }

    private record SoundSetting(String sound, float volume, float pitch) {
    }
}
