package me.solrora.peyajauth.message;

import java.time.Duration;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

/**
 * Sends the plugin's MiniMessage texts to players and the console, with the prefix from
 * messages.yml, and shows titles. A null text sends nothing, so a message missing from
 * messages.yml is simply not shown.
 */
public final class Messages {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private static String prefix = "";

    private Messages() {
    }

    /**
     * Sets the prefix put before every prefixed message (messages.yml {@code prefix}).
     */
    public static void setPrefix(String newPrefix) {
        prefix = newPrefix != null ? newPrefix : "";
    }

    /**
     * Parses MiniMessage text without the prefix, for kicks and disconnects.
     */
    public static Component format(String text) {
        return text == null ? Component.empty() : MINI_MESSAGE.deserialize(text);
    }

    /**
     * Sends the text with the prefix.
     */
    public static void send(Audience sender, String text) {
        if (text == null) return;
        sender.sendMessage(format(prefix + text));
    }

    /**
     * Sends the text with the prefix, the placeholder {@code key} replaced by {@code value}.
     */
    public static void send(Audience sender, String text, String key, String value) {
        if (text == null) return;
        send(sender, text.replace(key, String.valueOf(value)));
    }

    public static void sendPrefixedMessage(Audience sender, String text) {
        send(sender, text);
    }

    public static void sendMessage(Audience sender, String text) {
        send(sender, text);
    }

    public static void sendReplaced(Audience sender, String text, String key, String value) {
        send(sender, text, key, value);
    }

    public static void sendFeedback(Audience sender, String text, String key, String value) {
        send(sender, text, key, value);
    }

    /**
     * Sends the text without the prefix.
     */
    public static void sendPlain(Audience sender, String text) {
        if (text == null) return;
        sender.sendMessage(format(text));
    }

    /**
     * Shows a title; the times are in ticks (1 tick = 50 ms).
     */
    public static void showTitle(Audience player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Title.Times times = Title.Times.times(
                Duration.ofMillis(fadeIn * 50L), Duration.ofMillis(stay * 50L), Duration.ofMillis(fadeOut * 50L));
        player.showTitle(Title.title(format(title), format(subtitle), times));
    }
}
