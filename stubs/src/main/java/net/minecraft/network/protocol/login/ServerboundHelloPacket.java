// Stand-in for the Minecraft server's login hello packet (name and profile UUID); no Minecraft server here.
package net.minecraft.network.protocol.login;

import java.util.UUID;

/**
 * The hello packet that starts a login, as the server's packet handler reads it.
 */
public class ServerboundHelloPacket {

    private final String name;
    private final UUID uuid;

    public ServerboundHelloPacket(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }
}
