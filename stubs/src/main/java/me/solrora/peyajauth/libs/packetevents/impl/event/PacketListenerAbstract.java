// Stand-in for PacketEvents' listener base class.
package me.solrora.peyajauth.libs.packetevents.impl.event;

/**
 * A packet listener; both callbacks do nothing unless overridden.
 */
public abstract class PacketListenerAbstract {

    public void onPacketReceive(PacketReceiveEvent event) {
    }

    public void onPacketSend(PacketSendEvent event) {
    }
}
