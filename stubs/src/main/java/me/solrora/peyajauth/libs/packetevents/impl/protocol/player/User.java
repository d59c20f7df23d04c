// Stand-in for PacketEvents' User: one client connection, its netty channel and address.
package me.solrora.peyajauth.libs.packetevents.impl.protocol.player;

import java.net.InetSocketAddress;
import java.util.function.Consumer;

import me.solrora.peyajauth.libs.packetevents.impl.wrapper.PacketWrapper;

/**
 * A connection as PacketEvents sees it; sent packets go to the client behind it.
 */
public class User {

    private final Object channel;
    private final InetSocketAddress address;
    private final Consumer<PacketWrapper> client;

    public User(Object channel, InetSocketAddress address, Consumer<PacketWrapper> client) {
        this.channel = channel;
        this.address = address;
        this.client = client;
    }

    /** The netty Channel of the connection. */
    public Object getChannel() {
        return channel;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public void sendPacket(PacketWrapper packet) {
        client.accept(packet);
    }
}
