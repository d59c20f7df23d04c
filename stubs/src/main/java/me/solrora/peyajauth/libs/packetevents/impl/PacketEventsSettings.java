// Stand-in for PacketEvents' settings: the flags are kept, nothing is checked or sent.
package me.solrora.peyajauth.libs.packetevents.impl;

/**
 * Settings of the API, chained as the plugin sets them.
 */
public class PacketEventsSettings {

    private boolean checkForUpdates = true;
    private boolean bStats = true;

    public PacketEventsSettings checkForUpdates(boolean checkForUpdates) {
        this.checkForUpdates = checkForUpdates;
        return this;
    }

    public PacketEventsSettings bStats(boolean bStats) {
        this.bStats = bStats;
        return this;
    }

    public boolean shouldCheckForUpdates() {
        return checkForUpdates;
    }

    public boolean isbStatsEnabled() {
        return bStats;
    }
}
