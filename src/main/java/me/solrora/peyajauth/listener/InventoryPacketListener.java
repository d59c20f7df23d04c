/*
 * While a player is not authenticated and restrictions.hide-inventory is true (the default),
 * rewrites outgoing inventory packets so the client sees empty slots. WINDOW_ITEMS and SET_SLOT
 * packets for window 0 get air in every slot, and the carried item is set to air in the
 * full-contents packet. Only the outgoing packets change. Other windows, other packet types and
 * authenticated players pass through untouched.
 */
package me.solrora.peyajauth.listener;

import java.util.ArrayList;
import java.util.List;

import me.solrora.peyajauth.auth.AuthManager;
import me.solrora.peyajauth.libs.packetevents.impl.event.PacketListenerAbstract;
import me.solrora.peyajauth.libs.packetevents.impl.event.PacketSendEvent;
import me.solrora.peyajauth.libs.packetevents.impl.protocol.item.ItemStack;
import me.solrora.peyajauth.libs.packetevents.impl.protocol.item.type.ItemTypes;
import me.solrora.peyajauth.libs.packetevents.impl.protocol.packettype.PacketType;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.play.server.WrapperPlayServerSetSlot;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.play.server.WrapperPlayServerWindowItems;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class InventoryPacketListener extends PacketListenerAbstract {

    private final Plugin plugin;
    private final AuthManager authManager;

    public InventoryPacketListener(Plugin plugin, AuthManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // Read from the plugin config on every outgoing packet.
        if (!plugin.getConfig().getBoolean("restrictions.hide-inventory", true)) return;

        // Ignore targets that are not Bukkit players
        if (!(event.getPlayer() instanceof Player p)) return;

        // Authenticated players see their inventory normally
        if (authManager.isAuthenticated(p)) {
            return;
        }

        if (event.getPacketType() == PacketType.Play.Server.WINDOW_ITEMS) {
            WrapperPlayServerWindowItems packet = new WrapperPlayServerWindowItems(event);
            // Only window 0 is blanked; other open containers are sent as they are.
            if (packet.getWindowId() == 0) { // Player Inventory container
                List<ItemStack> emptyItems = new ArrayList<>();
                // The new list has as many entries as the original, e.g. 46 slots become 46 air
                // stacks, so the slot count the client receives is unchanged.
                for (int i = 0; i < packet.getItems().size(); i++) {
                    emptyItems.add(ItemStack.builder().type(ItemTypes.AIR).build());
                }
                packet.setItems(emptyItems);
                packet.setCarriedItem(ItemStack.builder().type(ItemTypes.AIR).build());
                // Writes the changed fields back into the event's packet. Without this the
                // original contents would be sent.
                packet.write();
            }
        } else if (event.getPacketType() == PacketType.Play.Server.SET_SLOT) {
            WrapperPlayServerSetSlot packet = new WrapperPlayServerSetSlot(event);
            if (packet.getWindowId() == 0) { // Player Inventory container
                packet.setItem(ItemStack.builder().type(ItemTypes.AIR).build());
                packet.write();
            }
        }
    }
}
