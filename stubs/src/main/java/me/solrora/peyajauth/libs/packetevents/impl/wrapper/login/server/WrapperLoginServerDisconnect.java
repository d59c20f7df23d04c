// Stand-in for PacketEvents' wrapper of the server's login disconnect packet.
package me.solrora.peyajauth.libs.packetevents.impl.wrapper.login.server;

import java.util.Map;

import me.solrora.peyajauth.libs.packetevents.impl.wrapper.PacketWrapper;

import net.kyori.adventure.text.Component;

/**
 * Login disconnect with its reason.
 */
public class WrapperLoginServerDisconnect extends PacketWrapper {

    private final Component reason;

    public WrapperLoginServerDisconnect(Component reason) {
        this.reason = reason;
    }

    public Component getReason() {
        return reason;
    }

    @Override
    protected void writeFields(Map<String, Object> packet) {
        packet.put("reason", reason);
    }
}
