// Stand-in for PacketEvents' item stack as sent in packets: a type and an amount.
package me.solrora.peyajauth.libs.packetevents.impl.protocol.item;

import me.solrora.peyajauth.libs.packetevents.impl.protocol.item.type.ItemType;
import me.solrora.peyajauth.libs.packetevents.impl.protocol.item.type.ItemTypes;

/**
 * An item stack of a packet, made through builder().
 */
public final class ItemStack {

    private final ItemType type;
    private final int amount;

    private ItemStack(ItemType type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ItemType getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * Builds a stack; one AIR unless told otherwise.
     */
    public static final class Builder {

        private ItemType type = ItemTypes.AIR;
        private int amount = 1;

        private Builder() {
        }

        public Builder type(ItemType type) {
            this.type = type;
            return this;
        }

        public Builder amount(int amount) {
            this.amount = amount;
            return this;
        }

        public ItemStack build() {
            return new ItemStack(type, amount);
        }
    }
}
