// Stand-in for PacketEvents' packet event base: a packet type, its user, and the packet it carries.
package me.solrora.peyajauth.libs.packetevents.impl.event;

import java.util.Map;

import me.solrora.peyajauth.libs.packetevents.impl.protocol.packettype.PacketTypeCommon;
import me.solrora.peyajauth.libs.packetevents.impl.protocol.player.User;

/**
 * A packet on its way; the packet is a plain map of fields that wrappers read and write().
 */
public abstract class ProtocolPacketEvent {

    private final PacketTypeCommon packetType;
    private final User user;
    private final Object player;
    private final Map<String, Object> packet;
    private volatile boolean cancelled;

    protected ProtocolPacketEvent(PacketTypeCommon packetType, User user, Object player, Map<String, Object> packet) {
        this.packetType = packetType;
        this.user = user;
        this.player = player;
        this.packet = packet;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public User getUser() {
        return user;
    }

    /** The server's player object for this connection, or null during login. */
    public Object getPlayer() {
        return player;
    }

    public Map<String, Object> getPacket() {
        return packet;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
