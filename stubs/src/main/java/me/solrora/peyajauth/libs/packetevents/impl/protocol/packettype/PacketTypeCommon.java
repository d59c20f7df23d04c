// Stand-in for PacketEvents' common packet type interface.
package me.solrora.peyajauth.libs.packetevents.impl.protocol.packettype;

/**
 * Any packet type of any state and direction.
 */
public interface PacketTypeCommon {
}
