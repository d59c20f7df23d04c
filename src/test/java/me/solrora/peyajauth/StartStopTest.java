/*
 * Checks the plugin's lifecycle and its log hygiene on a test server. Enabling must write its YAML
 * files and SQLite database, register its commands and publish the API provider. Stopping must
 * write history entries still queued into the database before it closes, and withdraw the
 * provider. A second test scans every logged line to show that a password typed with /login never
 * appears.
 */
package me.solrora.peyajauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import me.solrora.peyajauth.api.SolroraAuthProvider;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class StartStopTest extends PluginTest {

    @Test
    void startsWritesItsFilesRegistersCommandsAndStops() throws Exception {
        start();
        await("solroraAuth has been enabled successfully.");
        File data = new File(dir, "plugins/solroraAuth");
        for (String file : new String[] {"config.yml", "messages.yml", "database.yml", "premium.yml", "permissions.yml", "auth.db"}) {
            assertTrue(new File(data, file).exists(), file);
        }
        SolroraAuth plugin = (SolroraAuth) Bukkit.getPluginManager().getPlugin("solroraAuth");
        for (String command : new String[] {"register", "login", "logout", "changepassword", "unregister", "captcha", "auth", "email", "2fa"}) {
            assertNotNull(plugin.getCommand(command), command);
        }
        line("auth help");
        await("/auth force <player>");
        assertNotNull(SolroraAuthProvider.get());
        // History writes still queued when the stop comes are written before the database closes.
        for (int i = 0; i < 50; i++) {
            // Fifty writes are queued right before the stop; the count read back afterwards shows
            // none were dropped.
            plugin.getStorage().logHistory("Steve", null, "127.0.0.1", "LOGOUT");
        }
        line("stop");
        await("solroraAuth has been disabled.");
        // Opens the file directly with the SQLite JDBC driver after the plugin has disabled.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(data, "auth.db"));
             ResultSet rows = db.createStatement().executeQuery("SELECT COUNT(*) FROM peyajauth_history")) {
            assertEquals(50, rows.getInt(1));
        }
        // After disable, the provider getter throws IllegalStateException.
        assertThrows(IllegalStateException.class, SolroraAuthProvider::get);
    }

    @Test
    void keepsPasswordsOutOfTheServerLog() throws Exception {
        start();
        join("Steve");
        say("Steve", "/login hunter2Secret");
        // Waiting for the login line makes the command fully handled before every logged line is
        // scanned.
        await("[INFO] Steve logged in.");
        for (String l : server.lines()) {
            assertFalse(l.contains("hunter2Secret"), l);
        }
    }
}
