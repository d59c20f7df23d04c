// Stand-in for PacketEvents' event of a packet that the server receives from a client.
package me.solrora.peyajauth.libs.packetevents.impl.event;

import java.util.Map;

import me.solrora.peyajauth.libs.packetevents.impl.protocol.packettype.PacketTypeCommon;
import me.solrora.peyajauth.libs.packetevents.impl.protocol.player.User;

/**
 * A packet from the client; cancelling it keeps it from the server.
 */
public class PacketReceiveEvent extends ProtocolPacketEvent {

    public PacketReceiveEvent(PacketTypeCommon packetType, User user, Object player, Map<String, Object> packet) {
        super(packetType, user, player, packet);
    }
}
