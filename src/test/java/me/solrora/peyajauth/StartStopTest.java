package me.solrora.peyajauth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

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
        line("stop");
        await("solroraAuth has been disabled.");
        assertThrows(IllegalStateException.class, SolroraAuthProvider::get);
    }

    @Test
    void keepsPasswordsOutOfTheServerLog() throws Exception {
        start();
        join("Steve");
        say("Steve", "/login hunter2Secret");
        await("[INFO] Steve logged in.");
        for (String l : server.lines()) {
            assertFalse(l.contains("hunter2Secret"), l);
        }
    }
}
