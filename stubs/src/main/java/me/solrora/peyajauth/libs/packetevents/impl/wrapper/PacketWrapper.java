// Stand-in for PacketEvents' packet wrapper base: reads a packet's fields, and write() puts them back.
package me.solrora.peyajauth.libs.packetevents.impl.wrapper;

import java.util.LinkedHashMap;
import java.util.Map;

import me.solrora.peyajauth.libs.packetevents.impl.event.ProtocolPacketEvent;

/**
 * A typed view of a packet. Built from an event it reads that event's packet and write() stores
 * the changes there; built from values it holds a packet of its own, as sent to a User.
 */
public abstract class PacketWrapper {

    private final Map<String, Object> packet;

    protected PacketWrapper(ProtocolPacketEvent event) {
        this.packet = event.getPacket();
    }

    protected PacketWrapper() {
        this.packet = new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    protected <V> V read(String field) {
        return (V) packet.get(field);
    }

    /** Puts this wrapper's fields into the packet. */
    protected abstract void writeFields(Map<String, Object> packet);

    public void write() {
        writeFields(packet);
    }

    /** The packet with this wrapper's current fields, e.g. to carry it in an event. */
    public Map<String, Object> getPacket() {
        write();
        return packet;
    }
}
