// Stand-in for PacketEvents' wrapper of the set slot packet (one slot of a window).
package me.solrora.peyajauth.libs.packetevents.impl.wrapper.play.server;

import java.util.Map;

import me.solrora.peyajauth.libs.packetevents.impl.event.PacketSendEvent;
import me.solrora.peyajauth.libs.packetevents.impl.protocol.item.ItemStack;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.PacketWrapper;

/**
 * Set slot: the window id, the slot and its new item.
 */
public class WrapperPlayServerSetSlot extends PacketWrapper {

    private final int windowId;
    private final int slot;
    private ItemStack item;

    public WrapperPlayServerSetSlot(PacketSendEvent event) {
        super(event);
        this.windowId = read("windowId");
        this.slot = read("slot");
        this.item = read("item");
    }

    public int getWindowId() {
        return windowId;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    @Override
    protected void writeFields(Map<String, Object> packet) {
        packet.put("windowId", windowId);
        packet.put("slot", slot);
        packet.put("item", item);
    }
}
