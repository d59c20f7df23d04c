package me.solrora.peyajauth.email;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import me.solrora.peyajauth.SolroraAuth;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Sends recovery e-mail verification codes over SMTP with Jakarta Mail. The `email` settings of
 * config.yml are read at each send, so /auth reload applies to the next mail.
 */
public class EmailSender {
    private final SolroraAuth plugin;

    public EmailSender(SolroraAuth plugin) {
        this.plugin = plugin;
    }

    /**
     * Completes with true once the SMTP server accepted the mail, and with false on any failure;
     * the future never completes exceptionally.
     */
    public CompletableFuture<Boolean> sendCode(String recipient, String code) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        String host = config.getString("email.host", "localhost");
        int port = config.getInt("email.port", 587);
        String username = config.getString("email.username", "");
        String password = config.getString("email.password", "");
        String from = config.getString("email.from", "noreply@localhost");
        boolean starttls = config.getBoolean("email.starttls", true);
        String subject = config.getString("email.subject", "solroraAuth verification code");
        String body = config.getString("email.body", "Your solroraAuth verification code is: {code}");

        return CompletableFuture.supplyAsync(() -> {
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            // Jakarta Mail finds its SMTP provider and content handlers through the context class
            // loader, which on a pool thread is not the plugin's.
            thread.setContextClassLoader(EmailSender.class.getClassLoader());
            try {
                boolean authenticate = password != null && !password.isEmpty();
                Properties props = new Properties();
                props.put("mail.smtp.host", host);
                props.put("mail.smtp.port", String.valueOf(port));
                props.put("mail.smtp.auth", String.valueOf(authenticate));
                props.put("mail.smtp.starttls.enable", String.valueOf(starttls));
                // Without timeouts an unreachable server would leave the future pending forever.
                props.put("mail.smtp.connectiontimeout", "10000");
                props.put("mail.smtp.timeout", "10000");
                props.put("mail.smtp.writetimeout", "10000");

                Session session = Session.getInstance(props);
                MimeMessage message = new MimeMessage(session);
                message.setFrom(new InternetAddress(from));
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
                message.setSubject(subject, "UTF-8");
                message.setText(body.replace("{code}", code), "UTF-8");

                if (authenticate) {
                    Transport.send(message, username, password);
                } else {
                    Transport.send(message);
                }
                return true;
            } catch (Exception | LinkageError e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to send the verification email to " + recipient, e);
                return false;
            } finally {
                thread.setContextClassLoader(previous);
            }
        });
    }
}
