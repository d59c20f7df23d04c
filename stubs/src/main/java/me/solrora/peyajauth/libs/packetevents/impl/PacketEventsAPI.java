// Stand-in for the PacketEvents API object: settings, lifecycle and the event manager.
package me.solrora.peyajauth.libs.packetevents.impl;

import me.solrora.peyajauth.libs.packetevents.impl.event.EventManager;

/**
 * The API built for a plugin; events reach listeners only between init() and terminate().
 */
public class PacketEventsAPI {

    private final Object plugin;
    private final PacketEventsSettings settings = new PacketEventsSettings();
    private final EventManager eventManager = new EventManager();
    private boolean loaded;

    public PacketEventsAPI(Object plugin) {
        this.plugin = plugin;
    }

    public Object getPlugin() {
        return plugin;
    }

    public PacketEventsSettings getSettings() {
        return settings;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public void load() {
        this.loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void init() {
        if (!loaded) {
            throw new IllegalStateException("PacketEvents must be loaded before init()");
        }
        eventManager.setActive(true);
    }

    public void terminate() {
        eventManager.setActive(false);
        eventManager.unregisterAllListeners();
    }
}
