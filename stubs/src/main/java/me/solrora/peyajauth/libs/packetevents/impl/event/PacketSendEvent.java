// Stand-in for PacketEvents' event of a packet that the server sends to a client.
package me.solrora.peyajauth.libs.packetevents.impl.event;

import java.util.Map;

import me.solrora.peyajauth.libs.packetevents.impl.protocol.packettype.PacketTypeCommon;
import me.solrora.peyajauth.libs.packetevents.impl.protocol.player.User;

/**
 * A packet to the client; cancelling it keeps it from the client.
 */
public class PacketSendEvent extends ProtocolPacketEvent {

    public PacketSendEvent(PacketTypeCommon packetType, User user, Object player, Map<String, Object> packet) {
        super(packetType, user, player, packet);
    }
}
