/*
 * Drives the auth plugin through console lines on a test server and checks how premium names are
 * handled. One test shows that a cracked client under a premium name gets in offline with the
 * premium skin, and that name lookups are cached for the configured time. The other shows that a
 * premium handshake logs in at once and that session-server outages and wrong UUIDs are met as the
 * fallback setting says. Each test sets YAML keys before start(), then alternates line() commands
 * with await() on server output. It counts requests to the mock web server to prove the caching.
 */
package me.solrora.peyajauth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PremiumTest extends PluginTest {

    /**
     * The id a premium join of Notch must end with, both on the live profile and in the stored
     * account.
     */
    private static final String NOTCH_UUID = "069a79f4-44e9-4726-a5be-fca90e38aaf5";
    /**
     * Kick text for a session-server outage under the default fallback, kick.
     */
    private static final String OUTAGE = "Mojang authentication servers are currently down. Please try again later.";

    @Test
    void crackedPremiumNameGetsTheSkinLookupsAreCachedAndAdminsHearOfUpdates() throws Exception {
        // The default mode (auto, no proxy) runs the premium handler: it finds the name premium but
        // the client's UUID is the offline one, so it lets him in as offline; pre-login adds the skin.
        set("premium.yml", "cache.expiration", "2s");
        // Passing 9.9.9 makes the update check see a newer release than the running 1.0.0, so a
        // warning is logged now and again to an operator who joins later.
        start("9.9.9");
        await("[WARNING] [solroraAuth] A new update is available: 9.9.9 (Current: 1.0.0)");
        line("join Notch");
        await("[Notch] [solroraAuth] Please register");
        line("look Notch");
        await("[Notch] profile: " + offline("Notch") + " Notch, properties: textures (signed)");
        // The skin value on the live Paper profile is checked byte for byte, not only its
        // presence.
        assertEquals("dGV4dHVyZXMtb2YtTm90Y2g=", server.player("Notch").getPlayerProfile().getProperties().iterator().next().getValue());
        // With a 2 s cache, the first join costs one name lookup and a rejoin inside the window
        // costs none.
        assertEquals(1, web.requests("/users/profiles/minecraft/"));
        rejoin("Notch");
        assertEquals(1, web.requests("/users/profiles/minecraft/"));
        // Sleeps past the 2 s expiry so the next rejoin must query again, raising the count to 2.
        Thread.sleep(2100);
        rejoin("Notch");
        assertEquals(2, web.requests("/users/profiles/minecraft/"));

        line("op Admin");
        // A newly registered operator is told of the update that start() made available.
        registered("Admin");
        await("[Admin] [solroraAuth] A new update is available: 9.9.9 (Current: 1.0.0)");
    }

    @Test
    void premiumHandshakeAutoLogsInAndGuardsPremiumNames() throws Exception {
        start();
        // Without a version argument, the update check finds the running one to be the latest.
        await("You are running the latest version of solroraAuth (1.0.0).");
        // Session server down: kick (the default), then crack lets a name not stored as premium in.
        web.sessionDown(true);
        line("join Notch premium");
        await("[Notch] disconnected: " + OUTAGE);
        set("premium.yml", "mojang-outage.fallback", "crack");
        // The reload is needed so the crack fallback written to premium.yml takes effect; Notch is
        // not yet stored as premium, so the outage lets him in offline.
        line("auth reload");
        await("reloaded successfully");
        line("join Notch premium");
        await("[Notch] [solroraAuth] Please register");
        line("look Notch");
        await("[Notch] profile: " + offline("Notch") + " Notch");
        line("quit Notch");

        web.sessionDown(false);
        // Made an operator so that the absent() check below covers an operator: with no newer
        // release there is no notice.
        line("op Notch");
        line("join Notch premium");
        await("[Notch] [solroraAuth] Secure premium login detected! You have been auto-logged in.");
        absent("update is available");
        line("look Notch");
        await("[Notch] profile: " + NOTCH_UUID + " Notch, properties: textures (signed)");
        await("[Notch] encryption: on");
        // The account is stored off the main thread after the join.
        line("auth info Notch");
        // Polls at most 50 times, 20 ms apart (about one second), while the console line still
        // says not found; await() returns the matched line.
        for (int i = 0; i < 50 && await("[CONSOLE]").contains("not found"); i++) {
            Thread.sleep(20);
            line("auth info Notch");
        }
        await("[CONSOLE] [solroraAuth] Premium UUID: " + NOTCH_UUID);
        await("[CONSOLE] [solroraAuth] Premium: true");
        line("quit Notch");

        // Once stored as premium, the name is kicked when it joins as an offline client.
        line("join Notch");
        await("[Notch] disconnected: Failed premium UUID verification check.");
        // Without Floodgate, a UUID with zero upper bits is no Bedrock player.
        line("join Notch 00000000-0000-0000-0009-01f64f65c7c3");
        await("[Notch] disconnected: Failed premium UUID verification check.");
        // Now the outage kicks even with fallback crack, because the name is stored as premium.
        web.sessionDown(true);
        line("join Notch premium");
        await("[Notch] disconnected: " + OUTAGE);

        // A name that is not premium still registers normally and carries no properties.
        line("join Steve");
        await("[Steve] [solroraAuth] Please register");
        line("look Steve");
        await("[Steve] profile: " + offline("Steve") + " Steve, properties: none");
    }

    /**
     * Waiting for the register prompt makes each join finish before the caller counts web
     * requests.
     */
    private void rejoin(String name) {
        line("quit " + name);
        line("join " + name);
        await("[" + name + "] [solroraAuth] Please register");
    }

    /**
     * The offline-mode id: a version-3 name-based UUID of "OfflinePlayer:" plus the name, as a
     * cracked client gets.
     */
    private static UUID offline(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
