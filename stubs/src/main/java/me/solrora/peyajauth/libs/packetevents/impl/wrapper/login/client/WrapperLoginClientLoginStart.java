// Stand-in for PacketEvents' wrapper of the client's login start packet (name and profile UUID).
package me.solrora.peyajauth.libs.packetevents.impl.wrapper.login.client;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.solrora.peyajauth.libs.packetevents.impl.event.PacketReceiveEvent;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.PacketWrapper;

/**
 * Login start: the name the client logs in with and the UUID it claims.
 */
public class WrapperLoginClientLoginStart extends PacketWrapper {

    private String username;
    private UUID playerUUID;

    public WrapperLoginClientLoginStart(PacketReceiveEvent event) {
        super(event);
        this.username = read("username");
        this.playerUUID = read("uuid");
    }

    public WrapperLoginClientLoginStart(String username, UUID playerUUID) {
        this.username = username;
        this.playerUUID = playerUUID;
    }

    public String getUsername() {
        return username;
    }

    public Optional<UUID> getPlayerUUID() {
        return Optional.ofNullable(playerUUID);
    }

    @Override
    protected void writeFields(Map<String, Object> packet) {
        packet.put("username", username);
        packet.put("uuid", playerUUID);
    }
}
