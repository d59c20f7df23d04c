// Stand-in for PacketEvents' wrapper of the server's encryption request (server id, public key, verify token).
package me.solrora.peyajauth.libs.packetevents.impl.wrapper.login.server;

import java.util.Map;

import me.solrora.peyajauth.libs.packetevents.impl.wrapper.PacketWrapper;

/**
 * Encryption request: the client answers with a secret and the token encrypted with this public key.
 */
public class WrapperLoginServerEncryptionRequest extends PacketWrapper {

    private final String serverId;
    private final byte[] publicKeyBytes;
    private final byte[] verifyToken;

    public WrapperLoginServerEncryptionRequest(String serverId, byte[] publicKeyBytes, byte[] verifyToken) {
        this.serverId = serverId;
        this.publicKeyBytes = publicKeyBytes;
        this.verifyToken = verifyToken;
    }

    public String getServerId() {
        return serverId;
    }

    /** The X.509-encoded RSA public key. */
    public byte[] getPublicKeyBytes() {
        return publicKeyBytes;
    }

    public byte[] getVerifyToken() {
        return verifyToken;
    }

    @Override
    protected void writeFields(Map<String, Object> packet) {
        packet.put("serverId", serverId);
        packet.put("publicKey", publicKeyBytes);
        packet.put("verifyToken", verifyToken);
    }
}
