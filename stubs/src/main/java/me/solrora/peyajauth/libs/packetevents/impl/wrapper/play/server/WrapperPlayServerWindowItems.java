// Stand-in for PacketEvents' wrapper of the window items packet (every slot of a window, and the cursor item).
package me.solrora.peyajauth.libs.packetevents.impl.wrapper.play.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.solrora.peyajauth.libs.packetevents.impl.event.PacketSendEvent;
import me.solrora.peyajauth.libs.packetevents.impl.protocol.item.ItemStack;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.PacketWrapper;

/**
 * Window items: the window id, its slots in order, and the item carried on the cursor.
 */
public class WrapperPlayServerWindowItems extends PacketWrapper {

    /**
     * Holds a window's id, its slot items and the cursor item, taken from an event's packet map or
     * from given values; writeFields puts a copy of the item list back.
     */
    private int windowId;
    private List<ItemStack> items;
    private ItemStack carriedItem;

    public WrapperPlayServerWindowItems(PacketSendEvent event) {
        super(event);
        this.windowId = read("windowId");
        this.items = new ArrayList<>(this.<List<ItemStack>>read("items"));
        this.carriedItem = read("carriedItem");
    }

    public WrapperPlayServerWindowItems(int windowId, List<ItemStack> items, ItemStack carriedItem) {
        this.windowId = windowId;
        this.items = new ArrayList<>(items);
        this.carriedItem = carriedItem;
    }

    public int getWindowId() {
        return windowId;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    public void setItems(List<ItemStack> items) {
        this.items = items;
    }

    public Optional<ItemStack> getCarriedItem() {
        return Optional.ofNullable(carriedItem);
    }

    public void setCarriedItem(ItemStack carriedItem) {
        this.carriedItem = carriedItem;
    }

    @Override
    protected void writeFields(Map<String, Object> packet) {
        packet.put("windowId", windowId);
        packet.put("items", new ArrayList<>(items));
        packet.put("carriedItem", carriedItem);
    }
}
