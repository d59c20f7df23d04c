/*
 * Checks that a captcha gates both register and login. The chat test reads the code from the
 * prompt and runs the same flow twice, first registering and then logging in. The menu test finds
 * the lime pane's slot in the printed inventory lines and clicks it.
 */
package me.solrora.peyajauth;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class CaptchaTest extends PluginTest {

    @Test
    void chatCaptchaMustBeSolvedBeforeRegisterAndLogin() throws Exception {
        set("config.yml", "captcha.enabled", true);
        set("config.yml", "captcha.mode", "chat");
        set("config.yml", "session.enabled", false);
        set("config.yml", "remember-login.enabled", false);
        start();
        // With sessions and remember-login off, the second pass must log in with the password, so
        // both commands meet the captcha.
        for (String command : new String[] {"/register " + PASSWORD + " " + PASSWORD, "/login " + PASSWORD}) {
            line("join Steve");
            String code = code(await("[Steve] [solroraAuth] Please type /captcha "));
            say("Steve", command);
            await("[Steve] [solroraAuth] Incorrect captcha!");
            // The command is refused outright while the captcha is unsolved.
            absent("successfully");
            say("Steve", "/captcha WRONG1");
            await("[Steve] [solroraAuth] Incorrect captcha!");
            say("Steve", "/captcha " + code);
            await("[Steve] [solroraAuth] Captcha solved!");
            await("[Steve] [solroraAuth] Please " + (command.startsWith("/register") ? "register" : "log in"));
            say("Steve", command);
            await("[Steve] [solroraAuth] You have successfully");
            line("quit Steve");
        }
    }

    @Test
    void guiCaptchaWantsTheDistinctSlot() throws Exception {
        set("config.yml", "captcha.enabled", true);
        set("config.yml", "captcha.mode", "gui");
        start();
        line("join Steve");
        await("[Steve] opened inventory: Captcha");
        int target = slot();
        // Adding 1 modulo 27 picks a different slot of the 27-slot menu, wrapping 26 round to 0.
        line("click Steve " + (target + 1) % 27);
        await("[Steve] [solroraAuth] Incorrect captcha!");
        // A wrong click leaves the menu open.
        absent("closed inventory");
        // The item moved; /captcha opens the menu again and shows where.
        say("Steve", "/captcha x");
        await("[Steve] opened inventory: Captcha");
        int moved = slot();
        say("Steve", "/register " + PASSWORD + " " + PASSWORD);
        await("[Steve] [solroraAuth] Incorrect captcha!");
        line("click Steve " + moved);
        await("[Steve] closed inventory: Captcha");
        await("[Steve] [solroraAuth] Please register");
        say("Steve", "/register " + PASSWORD + " " + PASSWORD);
        await("[Steve] [solroraAuth] You have successfully registered");
    }

    private static String code(String prompt) {
        // The code is the word token right after "/captcha".
        Matcher m = Pattern.compile("/captcha (\\w+)").matcher(prompt);
        m.find();
        return m.group(1);
    }

    /** The slot of the lime pane in the last inventory shown to the player. */
    private int slot() {
        Pattern pane = Pattern.compile("slot (\\d+): lime_stained_glass_pane");
        int found = -1;
        // Every line is scanned and the last match kept, so after the menu reopens the newest
        // position wins; -1 means no pane was printed.
        for (String l : server.lines()) {
            Matcher m = pane.matcher(l);
            if (m.find()) {
                found = Integer.parseInt(m.group(1));
            }
        }
        return found;
    }
}
