/*
 * Checks the password rules and the per-IP account limit at registration. A second test makes sure
 * stored hashes of both algorithms still verify after the configured algorithm changes. It
 * restarts the server twice and reads the hashes straight from the plugin's SQLite database.
 */
package me.solrora.peyajauth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * The rules that registration and login rest on: the password policy, the per-IP account limit
 * and hashes of either algorithm. The wrong then right 2FA code at login is TwoFactorTest's.
 */
class AuthRulesTest extends PluginTest {

    @Test
    void registrationRefusesEachBrokenRuleAndTheAccountLimit() throws Exception {
        set("config.yml", "password.minimum-length", 9);
        set("config.yml", "password.maximum-length", 12);
        set("config.yml", "password.require-symbol", true);
        set("config.yml", "security.max-accounts-per-ip", 1);
        start();
        // Each password breaks exactly one rule: for example, "Short1!" has 7 characters against
        // the minimum of 9, and "Muchtoolong12!" has 14 against the maximum of 12.
        registerRefused("Short1!", "be at least 9 characters long!");
        registerRefused("Muchtoolong12!", "be at most 12 characters long!");
        registerRefused("Nonumbers!", "contain a number!");
        registerRefused("noupper12!", "contain an uppercase letter!");
        registerRefused("NOLOWER12!", "contain a lowercase letter!");
        registerRefused("Nosymbol12", "contain a symbol!");
        say("Steve", "/register Secret12! Secret12?");
        await("[Steve] [solroraAuth] The passwords do not match!");
        say("Steve", "/register Secret12! Secret12!");
        await("[Steve] [solroraAuth] You have successfully registered!");
        // Alex joins from the same default address as Steve, so the limit of 1 account refuses
        // him.
        join("Alex");
        say("Alex", "/register Secret12! Secret12!");
        await("[Alex] [solroraAuth] Your IP address already has the maximum of 1 accounts!");
    }

    @Test
    void argon2AndBcryptHashesBothVerifyAfterTheAlgorithmChanges() throws Exception {
        // Without sessions every rejoin asks for the password.
        set("config.yml", "session.enabled", false);
        set("config.yml", "remember-login.enabled", false);
        start();
        registered("Steve");
        restartWith("bcrypt");
        loginAfterJoin("Steve");
        registered("Alex");
        restartWith("argon2");
        loginAfterJoin("Alex");
        loginAfterJoin("Steve");
        // The two stored hashes differ in format, argon2id for Steve and a "$2" bcrypt prefix for
        // Alex, so login verifies either whatever algorithm is configured.
        assertTrue(hashOf("Steve").startsWith("$argon2id$"), hashOf("Steve"));
        assertTrue(hashOf("Alex").startsWith("$2"), hashOf("Alex"));
    }

    private void registerRefused(String password, String message) {
        // Steve joins only on the first call, and later calls reuse the online player.
        if (server.player("Steve") == null) {
            join("Steve");
        }
        say("Steve", "/register " + password + " " + password);
        await("[Steve] [solroraAuth] Your password must " + message);
    }

    private void restartWith(String algorithm) throws IOException {
        server.stop();
        web.stop();
        set("config.yml", "security.algorithm", algorithm);
        // start() copies profiles.json with Files.copy, which throws if the target already exists,
        // so the old copy is removed first.
        new File(dir, "profiles.json").delete();
        start();
    }

    private void loginAfterJoin(String name) {
        join(name);
        await("[" + name + "] [solroraAuth] Please log in");
        say(name, "/login " + PASSWORD);
        await("[" + name + "] [solroraAuth] You have successfully logged in!");
    }

    private String hashOf(String name) throws SQLException {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "plugins/solroraAuth/auth.db"));
             PreparedStatement query = db.prepareStatement("SELECT password_hash FROM peyajauth_users WHERE username = ?")) {
            query.setString(1, name);
            ResultSet rs = query.executeQuery();
            return rs.next() ? rs.getString(1) : "";
        }
    }
}
