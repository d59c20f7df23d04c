// Stand-in for PacketEvents' static API holder (no real packet library here).
package me.solrora.peyajauth.libs.packetevents.impl;

/**
 * Holds the one PacketEvents API instance of the server.
 */
public final class PacketEvents {

    private static volatile PacketEventsAPI api;

    private PacketEvents() {
    }

    public static void setAPI(PacketEventsAPI api) {
        PacketEvents.api = api;
    }

    public static PacketEventsAPI getAPI() {
        return api;
    }
}
