// Stand-in for the Bukkit API's HandlerList: events declare one; the stand-in server dispatches by event type.
package org.bukkit.event;

/**
 * The handlers of one event type.
 */
public class HandlerList {
}
