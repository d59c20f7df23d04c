/*
 * Each test sets config keys through set before start(), types console lines as Steve or another
 * player, and waits for the plugin's replies that follow the last typed line. The tests cover
 * register, login, logout, password change, unregister, sessions, premium and Bedrock auto-login,
 * the public API, PlaceholderAPI values, brute-force locks, pre-login restrictions, timeouts and
 * the hidden inventory.
 */
package me.solrora.peyajauth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import me.solrora.peyajauth.api.SolroraAuthAPI;
import me.solrora.peyajauth.api.SolroraAuthProvider;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * One test per authentication job, typed as a player would in the stand-in server.
 */
class AuthJobsTest extends PluginTest {

    private static final String LOGGED_IN = "[Steve] [solroraAuth] You have successfully logged in!";
    /**
     * This is a prefix, so it matches the whole login prompt whatever text follows.
     */
    private static final String PLEASE_LOGIN = "[Steve] [solroraAuth] Please log in";

    @Test
    void registerAuthenticatesStoresTheAccountAndStopsThePrompts() throws Exception {
        start();
        registered("Steve");
        // Fires a block-break event for Steve; "allowed" shows that registering lifted the
        // restriction.
        line("fire Steve break");
        await("[Steve] break allowed");
        line("auth info Steve");
        await("[CONSOLE] [solroraAuth] Offline UUID: " + server.player("Steve").getUniqueId());
        // 120 ticks is six seconds at 20 ticks per second, with no register prompt, so the
        // repeating reminder stopped once Steve registered.
        server.tick(120);
        absent("Please register");
    }

    @Test
    void loginAfterARejoinWithPrefixedMessagesAndTheConfiguredSound() throws Exception {
        set("config.yml", "sounds.login-success.sound", "entity.cat.ambient");
        start();
        registered("Steve");
        line("quit Steve");
        // A different address keeps the IP-bound session from resuming, so the password is asked
        // for.
        joinFrom("Steve", "10.0.0.2");
        await(PLEASE_LOGIN);
        say("Steve", "/login");
        await("[Steve] [solroraAuth] Invalid syntax! Usage: /login <password>");
        say("Steve", "/login Wrong1234");
        await("[Steve] [solroraAuth] Incorrect password!");
        say("Steve", "/login " + PASSWORD);
        await(LOGGED_IN);
        // The key set in config.yml above is the sound played on success.
        await("[Steve] sound: entity.cat.ambient 1.0 1.0");
    }

    @Test
    void logoutRestrictsAgainAndTheRejoinNeedsThePassword() throws Exception {
        start();
        registered("Steve");
        say("Steve", "/logout");
        await("[Steve] [solroraAuth] You have logged out.");
        await(PLEASE_LOGIN);
        line("fire Steve break");
        await("[Steve] break cancelled");
        line("quit Steve");
        // Five seconds: the join's reminders, had they gone on beside the logout's, would reach him here
        server.tick(100);
        // No line at all for Steve after he quit shows that no reminder task outlived him.
        absent("[Steve]");
        // A plain join uses the same address as before, yet the password is asked again because
        // logout ended the session.
        join("Steve");
        await(PLEASE_LOGIN);
    }

    @Test
    void changePasswordReplacesTheOldOne() throws Exception {
        start();
        registered("Steve");
        // "weak" has 4 characters, below the default minimum of 8 named in the reply.
        say("Steve", "/changepassword " + PASSWORD + " weak");
        await("[Steve] [solroraAuth] Your password must be at least 8 characters long!");
        say("Steve", "/changepassword " + PASSWORD + " Changed456");
        await("[Steve] [solroraAuth] Your password has been changed.");
        say("Steve", "/logout");
        await(PLEASE_LOGIN);
        say("Steve", "/login " + PASSWORD);
        await("[Steve] [solroraAuth] Incorrect password!");
        say("Steve", "/login Changed456");
        await(LOGGED_IN);
    }

    @Test
    void unregisterDeletesTheAccountAndAsksToRegister() throws Exception {
        start();
        registered("Steve");
        say("Steve", "/unregister " + PASSWORD);
        await("[Steve] [solroraAuth] Please register");
        line("auth info Steve");
        await("[CONSOLE] [solroraAuth] Player Steve was not found.");
    }

    @Test
    void sessionResumesFromTheSameIpOnly() throws Exception {
        start();
        registered("Steve");
        line("quit Steve");
        line("join Steve");
        await("[Steve] [solroraAuth] Secure login session resumed!");
        line("quit Steve");
        joinFrom("Steve", "10.0.0.2");
        await(PLEASE_LOGIN);
    }

    @Test
    void aPremiumUuidWithoutAccountIsLoggedInAsPremiumAndCannotLogOut() throws Exception {
        // Off, as behind a proxy: the client's UUID reaches pre-login as it is.
        set("premium.yml", "mode", "off");
        start();
        // A random UUID with no stored account is taken as premium and logged in with no password.
        joinFrom("Alex", "127.0.0.1 " + UUID.randomUUID());
        await("[Alex] [solroraAuth] Secure premium login detected!");
        say("Alex", "/logout");
        await("[Alex] [solroraAuth] You joined with a premium or Bedrock account, so you cannot log out.");
        awaitPlaceholder("Alex", "%peyajauth_premium%", "yes");
    }

    @Test
    void aUuidWithZeroHighBitsIsLetInAsBedrock() throws Exception {
        // Off, as behind a proxy that runs Floodgate: the Bedrock UUID reaches pre-login as it is.
        set("premium.yml", "mode", "off");
        start();
        // The first 64 bits of this UUID are zero, which the test name gives as the mark of a
        // Bedrock player.
        joinFrom("Bedrock", "127.0.0.1 00000000-0000-0000-0009-01f64f65c7c3");
        await("[Bedrock] [solroraAuth] Bedrock auto-login detected!");
        line("fire Bedrock break");
        await("[Bedrock] break allowed");
    }

    @Test
    void apiRegistersAuthenticatesLogsOutAndUnregisters() throws Exception {
        start();
        join("Steve");
        SolroraAuthAPI api = SolroraAuthProvider.get();
        Player steve = server.player("Steve");
        // An empty line only moves the read mark, so the following await sees the messages the API
        // call triggers, since no typed command produces them.
        line("");
        api.register(steve, PASSWORD);
        await("[Steve] [solroraAuth] You have successfully registered!");
        assertTrue(api.isAuthenticated(steve));
        line("");
        api.logout(steve);
        await(PLEASE_LOGIN);
        assertFalse(api.isAuthenticated(steve));
        say("Steve", "/login " + PASSWORD);
        await(LOGGED_IN);
        line("");
        api.unregister(steve);
        await("[Steve] [solroraAuth] Please register");
        line("auth info Steve");
        await("[CONSOLE] [solroraAuth] Player Steve was not found.");
    }

    @Test
    void placeholdersShowRegisteredAuthenticatedPremiumAndLoginAttempts() throws Exception {
        start();
        join("Steve");
        line("papi Steve %peyajauth_registered% %peyajauth_authenticated% %peyajauth_premium%");
        // The three values come in the order asked: registered, authenticated, premium.
        await("[INFO] [PlaceholderAPI] no no no");
        say("Steve", "/register " + PASSWORD + " " + PASSWORD);
        await("successfully registered");
        line("papi Steve %peyajauth_registered% %peyajauth_authenticated% %peyajauth_premium%");
        await("[INFO] [PlaceholderAPI] yes yes no");
        say("Steve", "/logout");
        await(PLEASE_LOGIN);
        say("Steve", "/login Wrong1234");
        await("Incorrect password");
        say("Steve", "/login Wrong1234");
        await("Incorrect password");
        line("papi Steve attempts %peyajauth_loginattempts%");
        // Two wrong logins count 2, and the successful login below resets the count to 0.
        await("[INFO] [PlaceholderAPI] attempts 2");
        say("Steve", "/login " + PASSWORD);
        await(LOGGED_IN);
        line("papi Steve attempts %peyajauth_loginattempts%");
        await("[INFO] [PlaceholderAPI] attempts 0");
    }

    @Test
    void bruteForceLocksTheAccountAndTheIpAndAlertsAdmins() throws Exception {
        set("config.yml", "brute-force.max-attempts", 3);
        start();
        join("Admin");
        line("op Admin");
        registered("Steve");
        say("Steve", "/logout");
        await(PLEASE_LOGIN);
        for (int i = 0; i < 3; i++) {
            say("Steve", "/login Wrong1234");
            await("Incorrect password");
        }
        // The third failure reaches max-attempts 3, so ops are alerted with the player's address.
        await("[Admin] [solroraAuth] [solroraAuth ALERT] Player Steve (IP: 127.0.0.1) has failed 3 login attempts!");
        line("quit Steve");
        // Rejoining from a new address does not help: the account itself stays locked, so even the
        // right password is refused.
        joinFrom("Steve", "10.0.0.2");
        await(PLEASE_LOGIN);
        say("Steve", "/login " + PASSWORD);
        await("[Steve] [solroraAuth] Your account has been locked due to too many failed login attempts! Try again in 10 minutes.");
        line("join Alex");
        await("[Alex] kicked: Your IP address has been locked due to too many failed login attempts! Try again in 10 minutes.");
    }

    @Test
    void restrictionsHoldUntilLoginAndAreLiftedAfter() throws Exception {
        start();
        // Alex is registered so he can hit Steve, which checks that Steve is protected from
        // damage.
        registered("Alex");
        // The speeds zeroed before login go back on when he leaves, so the next join doesn't keep them.
        join("Steve");
        server.tick(5);
        line("quit Steve");
        join("Steve");
        server.tick(5);
        line("move Steve 5 64 5");
        // The move to 5 64 5 is reverted, so Steve stays at the spawn point.
        await("[Steve] at world 0.0 64.0 0.0");
        say("Steve", "hello");
        await("[Steve] [solroraAuth] You must authenticate to play on this server!");
        absent("<Steve> hello");
        say("Steve", "/help");
        await("[Steve] [solroraAuth] You must authenticate to play on this server!");
        absent("Unknown command");
        line("fire Steve break");
        await("[Steve] break cancelled");
        line("hit Alex Steve");
        await("[Alex] hit Steve cancelled");
        line("fire Steve food");
        await("[Steve] food cancelled");
        line("look Steve");
        // Speeds are zeroed and blindness applied until login.
        await("[Steve] walk speed: 0.0, fly speed: 0.0");
        await("[Steve] effects: blindness");

        say("Steve", "/register " + PASSWORD + " " + PASSWORD);
        await("successfully registered");
        server.tick(5);
        line("move Steve 5 64 5");
        await("[Steve] at world 5.0 64.0 5.0");
        say("Steve", "hello");
        await("<Steve> hello");
        line("fire Steve break");
        await("[Steve] break allowed");
        line("hit Alex Steve");
        await("[Alex] hit Steve allowed");
        line("fire Steve food");
        await("[Steve] food allowed");
        line("look Steve");
        // 0.2 and 0.1 are Bukkit's default walk and fly speeds, restored after registering.
        await("[Steve] walk speed: 0.2, fly speed: 0.1");
        await("[Steve] effects: none");
    }

    @Test
    void theLoginTimeoutKicks() throws Exception {
        set("config.yml", "login-timeout", 2);
        set("config.yml", "register-timeout", 2);
        start();
        registered("Alex");
        join("Steve");
        // With both timeouts at 2, Steve, who never authenticates, is kicked.
        await("[Steve] kicked: Login timeout exceeded!");
        server.tick(40);
        // Alex, already registered, is not kicked during 40 further ticks.
        absent("[Alex] kicked");
    }

    @Test
    void theInventoryShowsEmptyUntilLogin() throws Exception {
        start();
        join("Steve");
        // Before login the client sees 36 air slots; the stone item appears only once Steve
        // registers.
        await("[Steve] inventory window 0: air x36");
        absent("stone");
        say("Steve", "/register " + PASSWORD + " " + PASSWORD);
        await("[Steve] inventory window 0: stone x1");
    }

    /** Asks again until the placeholder resolves to the value: the premium account is written in the background. */
    private void awaitPlaceholder(String name, String placeholder, String expected) throws InterruptedException {
        // Up to 100 tries 50 ms apart, plus each await's own wait.
        for (int i = 0; i < 100; i++) {
            line("papi " + name + " " + placeholder);
            // Await returns the first PlaceholderAPI line after the papi line; checking endsWith
            // "] " plus the value matches the whole value, not a suffix of a longer one.
            if (await("[INFO] [PlaceholderAPI] ").endsWith("] " + expected)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(placeholder + " of " + name + " never became " + expected);
    }

    /** Joins from the given address (and UUID) without waiting for a prompt. */
    private void joinFrom(String name, String ipAndUuid) {
        // Unlike join(), this waits for no prompt, because callers expect a premium, Bedrock or
        // kick message instead.
        line("join " + name + " " + ipAndUuid);
    }
}
