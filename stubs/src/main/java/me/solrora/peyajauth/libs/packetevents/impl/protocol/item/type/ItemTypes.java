// Stand-in for PacketEvents' item type registry: AIR and a lookup by name.
package me.solrora.peyajauth.libs.packetevents.impl.protocol.item.type;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item types by name; the stand-in has no item list, so every name gets its one type.
 */
public final class ItemTypes {

    private static final Map<String, ItemType> BY_NAME = new ConcurrentHashMap<>();

    public static final ItemType AIR = getByName("air");

    private ItemTypes() {
    }

    /** The type of a name such as "stone" or "minecraft:stone". */
    public static ItemType getByName(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (key.startsWith("minecraft:")) {
            key = key.substring("minecraft:".length());
        }
        return BY_NAME.computeIfAbsent(key, ItemType::new);
    }
}
