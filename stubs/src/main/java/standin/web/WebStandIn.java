// Stand-in for the Mojang (api, sessionserver) and Modrinth web APIs, served on 127.0.0.1 from given data.
package standin.web;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP server answering the profile, session and version requests from a profiles file
 * (array of {"name", "id" (32 hex digits), "value", "signature"}) and a list of versions, newest first.
 * {@link #route(int)} sends the JVM's requests for the three public hosts to it.
 */
public final class WebStandIn {

    private static final Set<String> ROUTED_HOSTS = Set.of("api.mojang.com", "sessionserver.mojang.com", "api.modrinth.com");
    private static volatile int routedPort;
    // Made before the factory is installed, so it carries the JDK's own http handler.
    private static URL loopbackBase;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, JsonObject> profilesByName = new HashMap<>();
    private final Map<String, JsonObject> profilesById = new HashMap<>();
    private final List<String> versions;
    private final Set<String> joins = ConcurrentHashMap.newKeySet();
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    private volatile boolean sessionDown;

    private WebStandIn(File profilesJson, List<String> versions, int port) throws IOException {
        this.versions = List.copyOf(versions);
        if (profilesJson != null) {
            try (Reader reader = Files.newBufferedReader(profilesJson.toPath(), StandardCharsets.UTF_8)) {
                for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                    JsonObject profile = element.getAsJsonObject();
                    profilesByName.put(profile.get("name").getAsString().toLowerCase(Locale.ROOT), profile);
                    profilesById.put(profile.get("id").getAsString().replace("-", "").toLowerCase(Locale.ROOT), profile);
                }
            }
        }
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "web-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WebStandIn start(File profilesJson, List<String> versions) {
        try {
            return new WebStandIn(profilesJson, versions, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Number of requests so far whose path starts with the prefix. */
    public int requests(String pathPrefix) {
        int total = 0;
        for (Map.Entry<String, AtomicInteger> entry : requestCounts.entrySet()) {
            if (entry.getKey().startsWith(pathPrefix)) {
                total += entry.getValue().get();
            }
        }
        return total;
    }

    /** While down, hasJoined answers 503. */
    public void sessionDown(boolean down) {
        this.sessionDown = down;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requestCounts.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
        String method = exchange.getRequestMethod();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if ("GET".equals(method) && path.startsWith("/users/profiles/minecraft/")) {
                JsonObject profile = profilesByName.get(lastSegment(path).toLowerCase(Locale.ROOT));
                if (profile == null) {
                    respond(exchange, 204, null);
                } else {
                    JsonObject body = new JsonObject();
                    body.addProperty("id", profile.get("id").getAsString());
                    body.addProperty("name", profile.get("name").getAsString());
                    respond(exchange, 200, body);
                }
            } else if ("GET".equals(method) && path.startsWith("/session/minecraft/profile/")) {
                // The unsigned query parameter is ignored, so a signature stored in the profiles
                // file is sent whenever it is present; the public sessionserver leaves signatures
                // out of this answer unless unsigned=false is asked for.
                JsonObject profile = profilesById.get(lastSegment(path).replace("-", "").toLowerCase(Locale.ROOT));
                respond(exchange, profile == null ? 204 : 200, profile == null ? null : profileWithProperties(profile));
            } else if ("GET".equals(method) && path.startsWith("/v2/project/") && path.endsWith("/version")) {
                JsonArray body = new JsonArray();
                for (String version : versions) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("version_number", version);
                    body.add(entry);
                }
                respond(exchange, 200, body);
            } else if ("POST".equals(method) && path.equals("/session/minecraft/join")) {
                JsonObject request;
                try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                    request = JsonParser.parseReader(reader).getAsJsonObject();
                }
                // No accessToken is read, so any known selectedProfile can join; the public join
                // endpoint answers 403 when it does not accept the token.
                JsonObject profile = profilesById.get(request.get("selectedProfile").getAsString().replace("-", "").toLowerCase(Locale.ROOT));
                if (profile == null || !request.has("serverId")) {
                    respond(exchange, 403, null);
                } else {
                    joins.add(joinKey(profile.get("name").getAsString(), request.get("serverId").getAsString()));
                    respond(exchange, 204, null);
                }
            } else if ("GET".equals(method) && path.equals("/session/minecraft/hasJoined")) {
                String username = query.getOrDefault("username", "");
                JsonObject profile = profilesByName.get(username.toLowerCase(Locale.ROOT));
                if (sessionDown) {
                    respond(exchange, 503, null);
                } else if (profile == null || !joins.contains(joinKey(username, query.getOrDefault("serverId", "")))) {
                    respond(exchange, 204, null);
                } else {
                    respond(exchange, 200, profileWithProperties(profile));
                }
            } else {
                respond(exchange, 404, null);
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, null);
        }
    }

    private static String joinKey(String name, String serverId) {
        return name.toLowerCase(Locale.ROOT) + " " + serverId;
    }

    private static JsonObject profileWithProperties(JsonObject profile) {
        JsonObject body = new JsonObject();
        body.addProperty("id", profile.get("id").getAsString());
        body.addProperty("name", profile.get("name").getAsString());
        JsonArray properties = new JsonArray();
        if (profile.has("value")) {
            JsonObject textures = new JsonObject();
            textures.addProperty("name", "textures");
            textures.addProperty("value", profile.get("value").getAsString());
            if (profile.has("signature")) {
                textures.addProperty("signature", profile.get("signature").getAsString());
            }
            properties.add(textures);
        }
        body.add("properties", properties);
        return body;
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void respond(HttpExchange exchange, int code, JsonElement body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Sends http and https requests for the three public hosts to 127.0.0.1:port and refuses any other
     * host; other protocols keep the JDK's handlers. The factory is installed once per JVM.
     */
    public static synchronized void route(int port) {
        routedPort = port;
        if (loopbackBase != null) {
            return;
        }
        try {
            loopbackBase = new URL("http://127.0.0.1/");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        URL.setURLStreamHandlerFactory(protocol -> switch (protocol) {
            case "http" -> new RoutingHandler(80);
            case "https" -> new RoutingHandler(443);
            default -> null;
        });
    }

    /**
     * Opens connections to the web stand-in in place of the public hosts.
     */
    private static final class RoutingHandler extends URLStreamHandler {

        private final int defaultPort;

        private RoutingHandler(int defaultPort) {
            this.defaultPort = defaultPort;
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            String host = url.getHost().toLowerCase(Locale.ROOT);
            if (!ROUTED_HOSTS.contains(host)) {
                throw new IOException("Connection refused: " + url.getProtocol() + "://" + host + " is not served here");
            }
            // The context URL hands its JDK http handler to the new URL, so this one is not routed again.
            URL target = new URL(loopbackBase, "http://127.0.0.1:" + routedPort + url.getFile());
            return target.openConnection(Proxy.NO_PROXY);
        }
    }

    /** Runs the web stand-in alone: profiles.json, versions comma-separated, optional port. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: WebStandIn <profiles.json> <version,version,...> [port]");
            return;
        }
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        WebStandIn web = new WebStandIn(new File(args[0]), Arrays.asList(args[1].split(",")), port);
        System.out.println("Web stand-in on 127.0.0.1:" + web.port());
        Thread.currentThread().join();
    }
}
