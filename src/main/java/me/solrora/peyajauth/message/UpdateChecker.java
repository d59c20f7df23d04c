/*
 * Fetches the version list of the configured Modrinth project on a background thread, reads the
 * version_number of the first entry and passes it to the callback on the main server thread. A
 * non-200 status, an empty list or any exception is only logged, and the callback is then not
 * called.
 */
package me.solrora.peyajauth.message;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Asks Modrinth for the newest published version of the plugin's project and hands its version
 * number to a callback on the main thread; a failed check is logged and calls nothing.
 */
public class UpdateChecker {

    private final Plugin plugin;
    /**
     * Project identifier put into the Modrinth API path as it is.
     */
    private final String slug;

    public UpdateChecker(Plugin plugin, String slug) {
        this.plugin = plugin;
        this.slug = slug;
    }

    public void checkForUpdates(Consumer<String> callback) {
        // Runs on the common fork-join pool, so checkForUpdates returns at once without blocking
        // the server thread.
        CompletableFuture.runAsync(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(
                        "https://api.modrinth.com/v2/project/" + slug + "/version").openConnection();
                // Connecting and reading may each take up to 5 seconds before a timeout exception
                // reaches the catch below.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                if (conn.getResponseCode() != 200) {
                    plugin.getLogger().warning("Update check failed: HTTP " + conn.getResponseCode());
                    return;
                }
                JsonArray versions;
                try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                    versions = new Gson().fromJson(reader, JsonArray.class);
                }
                if (versions == null || versions.isEmpty()) {
                    plugin.getLogger().warning("Update check failed: no versions published");
                    return;
                }
                // Modrinth lists the newest version first.
                String latest = versions.get(0).getAsJsonObject().get("version_number").getAsString();
                // Handed to the Bukkit scheduler so the callback runs on the main thread, where
                // Bukkit API calls are allowed.
                Bukkit.getScheduler().runTask(plugin, () -> callback.accept(latest));
            } catch (Exception e) {
                // Also catches malformed JSON or a first entry without version_number.
                plugin.getLogger().log(Level.SEVERE, "Failed to check for updates", e);
            }
        });
    }
}
