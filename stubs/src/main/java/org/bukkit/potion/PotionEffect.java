// Stand-in for the Bukkit API's PotionEffect.
package org.bukkit.potion;

/**
 * A potion effect of a kind, for a number of ticks, at a level.
 */
public class PotionEffect {
    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this.type = type;
    }

    public PotionEffectType getType() {
        return type;
    }
}
