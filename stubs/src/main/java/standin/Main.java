// Stand-in for the Minecraft server's launcher: runs the stand-in server at 20 ticks a second with a console on standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.web.WebStandIn;

/**
 * java -jar stubs-1.0.0-server.jar [--dir DIR] [--web-port N | --web PROFILES.json VERSION,...]; the plugin
 * jars go in DIR/plugins. Without a web stand-in the Mojang and Modrinth requests are refused, never sent out.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(".");
        int webPort = Integer.getInteger("standin.web.port", 0);
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir")) {
                dir = new File(args[++i]);
            } else if (args[i].equals("--web-port")) {
                webPort = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--web")) {
                webPort = WebStandIn.start(new File(args[++i]), Arrays.asList(args[++i].split(","))).port();
            }
        }
        WebStandIn.route(webPort);
        StandInServer server = StandInServer.start(dir, null);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        // The main thread reads the console lines and runs the ticks, 50 ms apart.
        while (!server.isStopped()) {
            long next = System.nanoTime() + 50_000_000L;
            for (String line; !server.isStopped() && (line = input.poll()) != null; ) {
                server.line(line);
            }
            server.tick(1);
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
        System.exit(0);
    }
}
