/*
 * Checks the storage back ends. The parameterized test points the plugin at a MySQL or MariaDB
 * server on localhost and runs a round trip: register, resume the session, look up the info and
 * unregister. The second test seeds three old SQLite backups and checks two things at startup: a
 * new gzip backup is written and the folder is trimmed to the retention limit.
 */
package me.solrora.peyajauth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class StorageTest extends PluginTest {

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "mariadb"})
    void storesAndFindsAnAccountOnTheMariaDbServer(String type) throws Exception {
        set("database.yml", "type", type);
        set("database.yml", "mysql.host", "127.0.0.1");
        set("database.yml", "mysql.database", "test");
        set("database.yml", "mysql.username", "root");
        set("database.yml", "mysql.password", "");
        start();
        // A random name each run, nine characters, so that no account left by another run can
        // collide.
        String name = "S" + UUID.randomUUID().toString().substring(0, 8);
        // An address of its own, so rows left by an earlier run never reach the per-IP limit.
        String ip = "127.0." + (int) (Math.random() * 250) + "." + (int) (Math.random() * 250);
        line("join " + name + " " + ip);
        await("Please register");
        say(name, "/register " + PASSWORD + " " + PASSWORD);
        await("You have successfully registered");
        line("quit " + name);
        line("join " + name + " " + ip);
        // Rejoining from the same address resumes the session instead of asking for the password.
        await("Secure login session resumed!");
        line("auth info " + name);
        await(ip);
        // Removes the account, since this database outlives the test.
        line("auth unregister " + name);
        await("Successfully unregistered player " + name);
    }

    @Test
    void backsUpTheSqliteFileAndKeepsOnlyTheRetentionLimit() throws Exception {
        set("config.yml", "database-backups.retention-limit", 2);
        File backups = new File(dir, "plugins/solroraAuth/backups");
        backups.mkdirs();
        for (int i = 1; i <= 3; i++) {
            // Names sort by date, and modified times 1,000,000 ms apart make file 3 the newest of
            // the seeded ones.
            File old = new File(backups, "backup-2020-01-0" + i + "_00-00-00.db.gz");
            Files.writeString(old.toPath(), "old");
            old.setLastModified(1_000_000L * i);
        }
        start();
        await("Automated SQLite database backup completed successfully.");
        // Four files and a limit of 2: the seeded 01 and 02 must both go, leaving 03 and the new
        // backup.
        await("Deleted old backup file: backup-2020-01-02_00-00-00.db.gz");
        String[] kept = backups.list();
        // After sorting, kept[1] is read as the new backup by the gzip check below, and kept[0] is
        // the seeded 03.
        Arrays.sort(kept);
        assertEquals(2, kept.length);
        assertEquals("backup-2020-01-03_00-00-00.db.gz", kept[0]);
        byte[] db = Files.readAllBytes(new File(dir, "plugins/solroraAuth/auth.db").toPath());
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(backups, kept[1])))) {
            // The first 16 bytes are the SQLite file header, so the backup holds the real database
            // compressed, not the text written to a seeded file.
            assertArrayEquals(Arrays.copyOf(db, 16), in.readNBytes(16));
        }
    }
}
