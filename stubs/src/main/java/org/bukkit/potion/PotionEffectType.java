// Stand-in for the Bukkit API's PotionEffectType: the kinds the plugin uses.
package org.bukkit.potion;

/**
 * A kind of potion effect.
 */
public final class PotionEffectType {
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
