package me.solrora.peyajauth.email;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Looks up premium names and their skins at Mojang's web API. Name lookups, found or not, are kept
 * per lower-cased name for the expiration time (premium.yml {@code cache.expiration}); requests
 * run off the calling thread, and a failed request is logged and gives an empty Optional.
 */
public class AuthCache {

    private static final int TIMEOUT_MILLIS = 5000;

    private final long expirationMillis;
    private final Logger logger;
    private final Gson gson = new Gson();
    private final Map<String, CachedUuid> uuids = new ConcurrentHashMap<>();

    public AuthCache(long expirationMillis, Logger logger) {
        this.expirationMillis = expirationMillis;
        this.logger = logger;
    }

    /**
     * The Mojang UUID of a premium name, or empty when the name is not premium.
     */
    public CompletableFuture<Optional<UUID>> getPremiumUuid(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        CachedUuid cached = uuids.get(key);
        if (cached != null && cached.expiresAt() > System.currentTimeMillis()) {
            return CompletableFuture.completedFuture(cached.uuid());
        }
        return CompletableFuture.supplyAsync(() -> {
            Optional<UUID> result = requestUuid(name);
            // A failed request (null) is no answer, so it is not kept.
            if (result == null) return Optional.<UUID>empty();
            uuids.put(key, new CachedUuid(result, System.currentTimeMillis() + expirationMillis));
            return result;
        });
    }

    public CompletableFuture<Optional<UUID>> lookupUuid(String name) {
        return getPremiumUuid(name);
    }

    /**
     * The signed {@code textures} property of a premium profile.
     */
    public CompletableFuture<Optional<SkinData>> lookupSkin(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            String id = uuid.toString().replace("-", "");
            try {
                HttpURLConnection conn = open("https://sessionserver.mojang.com/session/minecraft/profile/" + id + "?unsigned=false");
                int code = conn.getResponseCode();
                if (code != 200) {
                    if (code != 204 && code != 404) {
                        logger.warning("Skin lookup for " + uuid + " failed with HTTP " + code);
                    }
                    return Optional.empty();
                }
                JsonObject response = read(conn);
                if (response.has("properties")) {
                    for (JsonElement element : response.getAsJsonArray("properties")) {
                        JsonObject property = element.getAsJsonObject();
                        if ("textures".equals(property.get("name").getAsString())) {
                            String signature = property.has("signature") ? property.get("signature").getAsString() : null;
                            return Optional.of(new SkinData(property.get("value").getAsString(), signature));
                        }
                    }
                }
                return Optional.empty();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to look up the skin of " + uuid, e);
                return Optional.empty();
            }
        });
    }

    /**
     * A UUID from its 32-hex-digit form, as Mojang sends it, or its dashed form.
     */
    public static UUID parseUuid(String id) {
        if (id.length() == 32) {
            return UUID.fromString(id.substring(0, 8) + "-" + id.substring(8, 12) + "-" + id.substring(12, 16)
                    + "-" + id.substring(16, 20) + "-" + id.substring(20));
        }
        return UUID.fromString(id);
    }

    /**
     * The answer of the service (a UUID, or empty when not premium), or null when the request
     * failed.
     */
    private Optional<UUID> requestUuid(String name) {
        try {
            HttpURLConnection conn = open("https://api.mojang.com/users/profiles/minecraft/" + name);
            int code = conn.getResponseCode();
            if (code == 204 || code == 404) {
                return Optional.empty();
            }
            if (code != 200) {
                logger.warning("Premium lookup for " + name + " failed with HTTP " + code);
                return null;
            }
            JsonObject response = read(conn);
            return Optional.of(parseUuid(response.get("id").getAsString()));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to look up the premium status of " + name, e);
            return null;
        }
    }

    private HttpURLConnection open(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        return conn;
    }

    private JsonObject read(HttpURLConnection conn) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, JsonObject.class);
        }
    }

    /**
     * A premium profile's {@code textures} property: the Base64 value and Mojang's signature.
     */
    public static class SkinData {

        private final String value;
        private final String signature;

        public SkinData(String value, String signature) {
            this.value = value;
            this.signature = signature;
        }

        public String getValue() {
            return value;
        }

        public String getSignature() {
            return signature;
        }
    }

    private record CachedUuid(Optional<UUID> uuid, long expiresAt) {
    }
}
