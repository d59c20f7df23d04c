// Stand-in for the Bukkit API's Event. The stand-in server finds handlers by event type, so the HandlerList is a formality.
package org.bukkit.event;

/**
 * Something that happened, handed to the listeners' handlers.
 */
public abstract class Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
