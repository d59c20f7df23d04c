// Stand-in for PacketEvents' item type: a material known by its lower-case name.
package me.solrora.peyajauth.libs.packetevents.impl.protocol.item.type;

/**
 * An item type, e.g. "stone" or "air".
 */
public final class ItemType {

    private final String name;

    ItemType(String name) {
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
