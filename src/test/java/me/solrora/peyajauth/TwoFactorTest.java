/*
 * Walks a player through two-factor setup, confirmation, verification at login and disabling, both
 * by the player and by an admin command, checking each message. Sessions and remembered logins are
 * off, so every rejoin must pass the password and then the code. Codes are computed here with a
 * local TOTP routine from the secret key that the plugin prints. wrong() picks a code outside the
 * accepted time window, so the refusals never depend on chance.
 */
package me.solrora.peyajauth;

import java.nio.ByteBuffer;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class TwoFactorTest extends PluginTest {

    @Test
    void setupConfirmLoginVerifyAndDisable() throws Exception {
        set("config.yml", "session.enabled", false);
        set("config.yml", "remember-login.enabled", false);
        start();
        registered("Steve");
        // The Base32 key printed by setup, needed to compute every later code.
        String key = enable();
        line("quit Steve");
        join("Steve");
        say("Steve", "/login " + PASSWORD);
        await("[Steve] [solroraAuth] Please verify your 2FA security code");
        // Until the code, another command is refused and /2fa takes only verify.
        say("Steve", "/email show");
        absent("recovery email");
        say("Steve", "/2fa setup");
        absent("Your secret key");
        say("Steve", "/2fa verify " + wrong(key));
        await("[Steve] [solroraAuth] Incorrect security code!");
        say("Steve", "/2fa verify " + code(key, 0));
        await("[Steve] [solroraAuth] 2FA code verified! Access granted.");
        // The login completes once the session is stored: the client is then sent his inventory.
        await("[Steve] inventory window 0: stone");
        // Disabling asks for a current code as well.
        say("Steve", "/2fa disable " + code(key, 0));
        await("[Steve] [solroraAuth] Two-Factor Authentication has been successfully disabled!");

        enable();
        // The admin command needs no code, and afterwards the login completes on the password
        // alone.
        line("auth 2fa disable Steve");
        await("Successfully disabled 2FA for player Steve.");
        line("quit Steve");
        join("Steve");
        say("Steve", "/login " + PASSWORD);
        await("[Steve] [solroraAuth] You have successfully logged in!");
    }

    /** Sets 2FA up for Steve, refusing a wrong code first; returns the key. */
    private String enable() throws Exception {
        say("Steve", "/2fa setup");
        String shown = await("[Steve] [solroraAuth] Your secret key: ");
        // The key is the last space-separated word of the message.
        String key = shown.substring(shown.lastIndexOf(' ') + 1);
        say("Steve", "/2fa confirm " + wrong(key));
        await("[Steve] [solroraAuth] Incorrect security code!");
        say("Steve", "/2fa confirm " + code(key, 0));
        await("[Steve] [solroraAuth] Two-Factor Authentication has been successfully enabled!");
        return key;
    }

    /** A code that none of the three accepted steps gives. */
    private static String wrong(String key) throws Exception {
        // Counts up from 000000. At most three values are excluded (steps -1, 0 and +1), so it
        // returns by 000003; if those steps give 000000 and 000001, it returns 000002.
        for (int n = 0; ; n++) {
            String candidate = String.format("%06d", n);
            if (!candidate.equals(code(key, -1)) && !candidate.equals(code(key, 0)) && !candidate.equals(code(key, 1))) {
                return candidate;
            }
        }
    }

    /** The RFC 6238 code (HMAC-SHA1, 30 s steps, 6 digits) of the step offset from now. */
    private static String code(String base32, int offset) throws Exception {
        // Base32 carries 5 bits per character, so 32 characters give 160 bits, that is 20 key
        // bytes; fewer than 8 leftover bits are dropped.
        byte[] key = new byte[base32.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int index = 0;
        for (char c : base32.toCharArray()) {
            // A character's position in the RFC 4648 alphabet is its 5-bit value, shifted into the
            // buffer.
            buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) {
                // Takes the top 8 of the buffered bits; the cast drops older, higher bits still
                // left in the int.
                key[index++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        // Unix seconds over 30, moved by offset; at 59 s this is step 1.
        long step = System.currentTimeMillis() / 30_000 + offset;
        // The counter is hashed as an 8-byte big-endian long.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // Dynamic truncation: the low nibble of the last of the 20 SHA-1 bytes picks where 4 bytes
        // are read, the sign bit is masked off, and the low six decimal digits are kept with zero
        // padding.
        int at = hash[19] & 0x0f;
        int value = ByteBuffer.wrap(hash, at, 4).getInt() & 0x7fffffff;
        return String.format("%06d", value % 1_000_000);
    }
}
