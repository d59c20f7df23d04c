// Stand-in for PacketEvents' Spigot builder: makes the API object for a plugin.
package me.solrora.peyajauth.libs.packetevents.api.factory.spigot;

import me.solrora.peyajauth.libs.packetevents.impl.PacketEventsAPI;

/**
 * Builds the PacketEvents API for the plugin that shades it.
 */
public final class SpigotPacketEventsBuilder {

    private SpigotPacketEventsBuilder() {
    }

    public static PacketEventsAPI build(Object plugin) {
        return new PacketEventsAPI(plugin);
    }
}
