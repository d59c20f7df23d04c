// Stand-in for PacketEvents' event manager: registers listeners and hands them packet events.
package me.solrora.peyajauth.libs.packetevents.impl.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calls every registered listener with each packet event, in registration order.
 */
public class EventManager {

    private static final Logger LOGGER = Logger.getLogger("PacketEvents");

    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean active;

    public void registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
    }

    public void unregisterAllListeners() {
        listeners.clear();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Hands the event to each listener; one listener's failure is logged and does not stop the others.
     */
    public void callEvent(ProtocolPacketEvent event) {
        if (!active) {
            return;
        }
        for (PacketListenerAbstract listener : listeners) {
            try {
                if (event instanceof PacketReceiveEvent receive) {
                    listener.onPacketReceive(receive);
                } else if (event instanceof PacketSendEvent send) {
                    listener.onPacketSend(send);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "A packet listener failed on " + event.getPacketType(), e);
            }
        }
    }
}
