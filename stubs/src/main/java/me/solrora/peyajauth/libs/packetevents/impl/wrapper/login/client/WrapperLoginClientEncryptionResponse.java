// Stand-in for PacketEvents' wrapper of the client's encryption response (RSA-encrypted secret and verify token).
package me.solrora.peyajauth.libs.packetevents.impl.wrapper.login.client;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Map;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import me.solrora.peyajauth.libs.packetevents.impl.event.PacketReceiveEvent;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.PacketWrapper;

/**
 * Encryption response: the shared AES secret and the verify token, each encrypted with the server's public key.
 */
public class WrapperLoginClientEncryptionResponse extends PacketWrapper {

    private byte[] encryptedSharedSecret;
    private byte[] encryptedVerifyToken;

    public WrapperLoginClientEncryptionResponse(PacketReceiveEvent event) {
        super(event);
        this.encryptedSharedSecret = read("encryptedSharedSecret");
        this.encryptedVerifyToken = read("encryptedVerifyToken");
    }

    public WrapperLoginClientEncryptionResponse(byte[] encryptedSharedSecret, byte[] encryptedVerifyToken) {
        this.encryptedSharedSecret = encryptedSharedSecret;
        this.encryptedVerifyToken = encryptedVerifyToken;
    }

    /** Decrypts the shared secret with the server's private key. */
    public SecretKey getSecretKey(PrivateKey privateKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new SecretKeySpec(cipher.doFinal(encryptedSharedSecret), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not decrypt the shared secret", e);
        }
    }

    public Optional<byte[]> getEncryptedVerifyToken() {
        return Optional.ofNullable(encryptedVerifyToken);
    }

    @Override
    protected void writeFields(Map<String, Object> packet) {
        packet.put("encryptedSharedSecret", encryptedSharedSecret);
        packet.put("encryptedVerifyToken", encryptedVerifyToken);
    }
}
