/*
 * Drives the admin `auth` command from the console and from an opped player, then checks the
 * replies the server prints after each typed line. The tests switch accounts between premium and
 * cracked mode, use the admin inventory to force a login or unregister by clicking head slots, and
 * run the remaining subcommands. Tab completion is checked by calling each command's completer
 * directly.
 */
package me.solrora.peyajauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class AdminTest extends PluginTest {

    @Test
    void premiumInfoAndCrackedSwitchTheAccountMode() throws Exception {
        start();
        join("Steve");
        line("auth premium Steve");
        await("[CONSOLE] [solroraAuth] Successfully set Steve auth mode to PREMIUM.");
        line("auth info Steve");
        // The expected value is the name-based UUID of "OfflinePlayer:" plus the name, which is
        // the form Bukkit uses for offline-mode UUIDs.
        await("[CONSOLE] [solroraAuth] Premium UUID: " + UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)));
        await("[CONSOLE] [solroraAuth] Premium: true");
        line("auth force Steve");
        await("[CONSOLE] [solroraAuth] Successfully forced player Steve to log in.");
        // The move is echoed at the new position only because the forced login lifted the movement
        // lock; before login a move stays at 0 64 0.
        line("move Steve 5 64 5");
        await("[Steve] at world 5.0 64.0 5.0");
        line("auth cracked Steve");
        await("[CONSOLE] [solroraAuth] Successfully set Steve auth mode to CRACKED.");
        // "Please " matches either the register or the login prompt, so this shows only that
        // cracked mode asks Steve to authenticate again.
        await("[Steve] [solroraAuth] Please ");
        line("auth info Steve");
        await("[CONSOLE] [solroraAuth] Premium UUID: None");
        await("[CONSOLE] [solroraAuth] Premium: false");

        // Herobrine has never joined, yet the mode can still be set by name and then read back.
        line("auth premium Herobrine");
        await("[CONSOLE] [solroraAuth] Successfully set Herobrine auth mode to PREMIUM.");
        line("auth info Herobrine");
        await("[CONSOLE] [solroraAuth] Premium: true");
    }

    @Test
    void adminGuiListsAccountsForcesLoginAndUnregisters() throws Exception {
        start();
        registered("Steve");
        say("Steve", "/logout");
        await("[Steve] [solroraAuth] You have logged out.");
        line("op Admin");
        registered("Admin");
        say("Admin", "/auth gui");
        await("[Admin] opened inventory: solroraAuth Admin");
        await("\"Admin\" [Cracked");
        // Each account appears as a head whose line holds the quoted name and mode; slot() takes
        // Steve's slot number from that line.
        int steve = slot(await("\"Steve\" [Cracked"));
        // A click with no button argument forces the login, and the right click below unregisters.
        line("click Admin " + steve);
        await("[Admin] [solroraAuth] Successfully forced player Steve to log in.");
        line("move Steve 5 64 5");
        await("[Steve] at world 5.0 64.0 5.0");
        line("click Admin " + steve + " right");
        await("[Admin] [solroraAuth] Successfully unregistered player Steve.");
        await("[Admin] opened inventory: solroraAuth Admin");
        await("[Admin]   slot 0: player_head x1 \"Admin\"");
        // After the unregister the menu reopens holding only Admin in slot 0, so any "slot 1:"
        // line since the click would mean Steve is still listed.
        absent("slot 1:");
    }

    @Test
    void otherSubcommandsAndTabCompletion() throws Exception {
        start();
        line("op Admin");
        registered("Admin");
        registered("Steve");
        line("auth reload");
        await("[CONSOLE] [solroraAuth] solroraAuth configurations reloaded successfully!");
        line("auth migrate");
        await("[CONSOLE] [solroraAuth] Database is already optimized and up to date.");
        line("auth import");
        await("[CONSOLE] [solroraAuth] Legacy database importing is coming soon!");
        line("move Admin 10 70 10");
        say("Admin", "/auth setspawn");
        await("[Admin] [solroraAuth] Spawn location set successfully!");
        line("move Admin 0 64 0");
        // Setspawn stored 10 70 10 before Admin moved to 0 64 0, so the look below shows that the
        // spawn teleport used the stored point.
        say("Admin", "/auth spawn");
        await("[Admin] [solroraAuth] Teleported to spawn location!");
        line("look Admin");
        await("[Admin] location: world 10.0 70.0 10.0");
        line("auth unregister Steve");
        await("[CONSOLE] [solroraAuth] Successfully unregistered player Steve.");
        await("[Steve] [solroraAuth] Please register");

        SolroraAuth plugin = (SolroraAuth) Bukkit.getPluginManager().getPlugin("solroraAuth");
        Player admin = server.player("Admin");
        // Among the subcommands, only "reload" starts with "re".
        assertEquals(List.of("reload"), complete(plugin.getCommand("auth"), admin, "re"));
        // The second argument of info completes from player names.
        assertEquals(List.of("Steve"), complete(plugin.getCommand("auth"), admin, "info", "St"));
        // Steve, who was never opped, gets no subcommands for an empty first argument.
        assertEquals(List.of(), complete(plugin.getCommand("auth"), server.player("Steve"), ""));
        assertTrue(complete(plugin.getCommand("email"), admin, "").contains("add"));
        assertTrue(complete(plugin.getCommand("2fa"), admin, "").contains("setup"));
    }

    private static List<String> complete(PluginCommand command, Player sender, String... args) {
        // Calls the completer directly, passing the command's own name as the label.
        return command.getTabCompleter().onTabComplete(sender, command, command.getName(), args);
    }

    private static int slot(String line) {
        // Expects the line to contain "slot N:"; the result of find() is not checked, so group(1)
        // throws otherwise.
        Matcher m = Pattern.compile("slot (\\d+):").matcher(line);
        m.find();
        return Integer.parseInt(m.group(1));
    }
}
