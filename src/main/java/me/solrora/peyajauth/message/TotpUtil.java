package me.solrora.peyajauth.message;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Locale;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords for two-factor login (RFC 6238: HMAC-SHA1, 30-second steps,
 * 6 digits), with Base32 secrets (RFC 4648 alphabet, no padding) as authenticator apps take them.
 */
public final class TotpUtil {

    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final SecureRandom RANDOM = new SecureRandom();

    private TotpUtil() {
    }

    /**
     * A new random secret: 20 bytes in Base32.
     */
    public static String generateSecret() {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        return encodeBase32(bytes);
    }

    /**
     * An https link to a QR image of the otpauth URI that authenticator apps scan.
     */
    public static String buildQrCodeUrl(String accountName, String secret, String issuer) {
        String otpauth = "otpauth://totp/" + issuer + ":" + accountName + "?secret=" + secret + "&issuer=" + issuer;
        return "https://api.qrserver.com/v1/create-qr-code/?size=200x200&data="
                + URLEncoder.encode(otpauth, StandardCharsets.UTF_8);
    }

    /**
     * True when the code is the current one, or the one of the step before or after; anything that
     * is not 6 digits is false.
     */
    public static boolean verifyCode(String secret, String code) {
        return verifyCode(secret, code, System.currentTimeMillis());
    }

    static boolean verifyCode(String secret, String code, long timeMillis) {
        if (secret == null || code == null || !code.matches("\\d{6}")) return false;
        byte[] key = decodeBase32(secret);
        if (key == null || key.length == 0) return false;
        long step = timeMillis / 1000L / 30L;
        for (long offset = -1; offset <= 1; offset++) {
            if (code.equals(generateCode(key, step + offset))) return true;
        }
        return false;
    }

    private static String generateCode(byte[] key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            // Dynamic truncation (RFC 4226 section 5.3).
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", binary % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA1 is not available", e);
        }
    }

    private static String encodeBase32(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : bytes) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(BASE32_ALPHABET.charAt((buffer >> (bits - 5)) & 0x1f));
                bits -= 5;
            }
        }
        if (bits > 0) {
            out.append(BASE32_ALPHABET.charAt((buffer << (5 - bits)) & 0x1f));
        }
        return out.toString();
    }

    /**
     * Decodes Base32, ignoring case, spaces and padding; null when a character is not Base32.
     */
    private static byte[] decodeBase32(String text) {
        String clean = text.replace(" ", "").replace("=", "").toUpperCase(Locale.ROOT);
        byte[] out = new byte[clean.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int index = 0;
        for (char c : clean.toCharArray()) {
            int value = BASE32_ALPHABET.indexOf(c);
            if (value < 0) return null;
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out[index++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }
}
