/*
 * Runs /email add, confirm, show, change and remove against a local GreenMail SMTP server, taking
 * the six-digit code from each received mail. It also checks the fallback to local confirmation
 * when mail is disabled or the SMTP port is closed. mailServer writes the settings before start or
 * before a reload.
 */
package me.solrora.peyajauth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class EmailTest extends PluginTest {

    /**
     * Picked once for the class, so the extension and the plugin's config use the same port.
     */
    private static final int SMTP_PORT = freePort();

    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(SMTP_PORT, "127.0.0.1", "smtp"));

    @Test
    void addsChangesAndRemovesTheAddressThroughMailedCodes() throws Exception {
        mailServer(SMTP_PORT, true);
        start();
        registered("Steve");
        say("Steve", "/email add not-an-address");
        await("[Steve] [solroraAuth] Invalid email format!");
        say("Steve", "/email add steve@b.test");
        await("[Steve] [solroraAuth] Please confirm your recovery email by typing: /email confirm <code>");
        // Mail counts add up over the test, so the add, change and remove codes are mails 1, 2 and
        // 3.
        String code = mailedCode(1, "steve@b.test");
        say("Steve", "/email confirm 000000");
        await("[Steve] [solroraAuth] Incorrect verification code!");
        say("Steve", "/email confirm " + code);
        await("[Steve] [solroraAuth] Successfully linked recovery email steve@b.test");
        say("Steve", "/email show");
        // The masked form keeps only the first letter of the local part.
        await("[Steve] [solroraAuth] Your recovery email is: s****@b.test");

        say("Steve", "/email change other@b.test");
        await("[Steve] [solroraAuth] Please confirm your email change");
        // The change code is sent to the new address.
        say("Steve", "/email confirm " + mailedCode(2, "other@b.test"));
        await("[Steve] [solroraAuth] Successfully linked recovery email other@b.test");
        // The code to remove the address goes to that address.
        say("Steve", "/email remove");
        await("[Steve] [solroraAuth] Please confirm deleting your recovery email");
        say("Steve", "/email confirm " + mailedCode(3, "other@b.test"));
        await("[Steve] [solroraAuth] Successfully removed recovery email");
        say("Steve", "/email show");
        await("[Steve] [solroraAuth] You do not have a recovery email set!");
    }

    @Test
    void confirmsLocallyWhenMailIsOffOrTheServerIsDown() throws Exception {
        mailServer(SMTP_PORT, false);
        start();
        registered("Steve");
        say("Steve", "/email add steve@b.test");
        await("[Steve] [solroraAuth] Please confirm your recovery email by typing: /email confirm");
        // With mail off, confirm needs no code.
        say("Steve", "/email confirm");
        await("[Steve] [solroraAuth] Successfully linked recovery email steve@b.test");
        assertEquals(0, mail.getReceivedMessages().length);

        // Settings are read at each send, so a reload points the next mail at a closed port.
        mailServer(freePort(), true);
        line("auth reload");
        await("reloaded successfully");
        say("Steve", "/email change other@b.test");
        await("[Steve] [solroraAuth] Failed to send verification email! Falling back to local confirmation.");
        await("[Steve] [solroraAuth] Please confirm your email change by typing: /email confirm");
        say("Steve", "/email confirm");
        await("[Steve] [solroraAuth] Successfully linked recovery email other@b.test");
    }

    private void mailServer(int port, boolean enabled) throws IOException {
        set("config.yml", "email.enabled", enabled);
        set("config.yml", "email.host", "127.0.0.1");
        set("config.yml", "email.port", port);
        set("config.yml", "email.starttls", false);
    }

    /** Waits for the count-th mail, checks its recipient and returns the code in its body. */
    private static String mailedCode(int count, String recipient) throws Exception {
        // Waits up to 10 seconds until count mails in total have arrived.
        mail.waitForIncomingEmail(10_000, count);
        MimeMessage message = mail.getReceivedMessages()[count - 1];
        assertEquals(recipient, message.getAllRecipients()[0].toString());
        // The code is the first run of six digits in the body.
        Matcher m = Pattern.compile("\\d{6}").matcher(GreenMailUtil.getBody(message));
        m.find();
        return m.group();
    }

    private static int freePort() {
        // Port 0 lets the system pick a free port; the socket closes on return, so the port is
        // free only until something else takes it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
