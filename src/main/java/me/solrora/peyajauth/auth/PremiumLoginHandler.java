/*
 * Takes over the Minecraft login handshake on the server so that players with paid accounts are
 * checked against the Mojang session server and everyone else is admitted under offline UUIDs. A
 * packet listener cancels each client's login-start packet and looks the name up in the account
 * database and UUID cache. It then either sends its own encryption request or goes straight to the
 * offline path. The encryption response is checked asynchronously, the session server is queried,
 * the connection's cipher is switched on through reflection, and a built hello packet is fed into
 * the server's packet handler so vanilla login resumes. Per-connection progress lives in
 * concurrent maps keyed by channel id, which a periodic sweep and the disconnect path both clear,
 * while static helpers build authlib game profiles and find connection objects reflectively.
 */
package me.solrora.peyajauth.auth;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.solrora.peyajauth.SolroraAuth;
import me.solrora.peyajauth.database.AccountDatabase;
import me.solrora.peyajauth.email.AuthCache;
import me.solrora.peyajauth.libs.packetevents.impl.PacketEvents;
import me.solrora.peyajauth.libs.packetevents.impl.event.PacketListenerAbstract;
import me.solrora.peyajauth.libs.packetevents.impl.event.PacketReceiveEvent;
import me.solrora.peyajauth.libs.packetevents.impl.protocol.packettype.PacketType;
import me.solrora.peyajauth.libs.packetevents.impl.protocol.player.User;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.login.client.WrapperLoginClientEncryptionResponse;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.login.client.WrapperLoginClientLoginStart;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.login.server.WrapperLoginServerDisconnect;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.login.server.WrapperLoginServerEncryptionRequest;
import me.solrora.peyajauth.message.Messages;
import me.solrora.peyajauth.scheduler.TaskScheduler;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Instances hold the RSA key pair and all per-connection handshake state; nothing is intercepted
 * until enable() registers the packet listener.
 */
public class PremiumLoginHandler {

    private final Plugin plugin;
    private final TaskScheduler scheduler;
    private final AccountDatabase accountDatabase;
    private final AuthCache authCache;
    private final Logger logger;

    private final Gson gson = new Gson();
    /**
     * Stays null when RSA key generation fails, which enable() treats as a reason to keep the
     * handler off.
     */
    private KeyPair keyPair;

    /**
     * Channel ids whose login start was cancelled and whose database or cache lookup is still
     * running; a second login start from such a channel is swallowed.
     */
    private final Set<String> pendingUsers = ConcurrentHashMap.newKeySet();
    /**
     * Four-byte verify token per channel, stored before the encryption request goes out and
     * consumed by the first encryption response.
     */
    private final Map<String, byte[]> verifyTokens = new ConcurrentHashMap<>();
    /**
     * Login name per channel for the same window as verifyTokens; the response handler needs both
     * entries to proceed.
     */
    private final Map<String, String> pendingNames = new ConcurrentHashMap<>();
    /**
     * Channels that passed the session check; their next login start is let through once, and the
     * entry is then removed.
     */
    private final Set<String> verifiedIds = ConcurrentHashMap.newKeySet();
    /**
     * Same one-shot pass for channels sent down the offline path.
     */
    private final Set<String> offlineIds = ConcurrentHashMap.newKeySet();
    /**
     * Lowercased names of accounts stored as premium, consulted by the outage fallback so such
     * names are not admitted offline.
     */
    private final Set<String> premiumNames = ConcurrentHashMap.newKeySet();
    /**
     * Verified profiles keyed by lowercased login name, exposed live through getProfiles().
     */
    private final Map<String, GameProfile> profiles = new ConcurrentHashMap<>();
    /**
     * Start time in milliseconds per channel, read only by the cleanup sweep.
     */
    private final Map<String, Long> timestamps = new ConcurrentHashMap<>();

    /**
     * Result of the reflective cipher-method search on the server's packet handler, filled on the
     * first successful session check and reused for every later connection; methodCached tells a
     * cached null apart from no search yet.
     */
    private Method cachedCipherMethod;
    private boolean cachedSingleArg;
    private boolean methodCached = false;
    /**
     * Constructor of the server's login hello packet taking a name and UUID, resolved once in the
     * constructor and used by injectHelloPacket.
     */
    private Constructor<?> helloConstructor;

    private boolean enabled = false;

    /**
     * Key generation and the hello-constructor lookup fail independently and are only logged; the
     * cleanup timer starts whether or not either succeeded.
     */
    public PremiumLoginHandler(Plugin plugin, TaskScheduler scheduler, AccountDatabase accountDatabase, AuthCache authCache, Logger logger) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.accountDatabase = accountDatabase;
        this.authCache = authCache;
        this.logger = logger;

        // One 2048-bit pair serves every connection for the handler's lifetime; its public key
        // goes into each encryption request and into each server hash.
        try {
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
            keyPairGen.initialize(2048);
            this.keyPair = keyPairGen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            logger.log(Level.SEVERE, "Failed to initialize RSA key generator!", e);
        }

        try {
            // Two class names are tried in turn, and getConstructor needs a public constructor
            // with exactly (String, UUID) parameters; any failure leaves helloConstructor null.
            Class<?> helloClazz;
            try {
                helloClazz = Class.forName("net.minecraft.network.protocol.login.ServerboundHelloPacket");
            } catch (ClassNotFoundException e) {
                helloClazz = Class.forName("net.minecraft.network.protocol.login.PacketLoginInStart");
            }
            helloConstructor = helloClazz.getConstructor(String.class, UUID.class);
            helloConstructor.setAccessible(true);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to cache ServerboundHelloPacket constructor during initialization", e);
        }

        // Sweep with 600 scheduler units for both delay and period. An entry is dropped once older
        // than 30000 ms: a channel stamped at 1000 is kept at 31000 and removed at 31001. Profiles
        // and premium marks are cleared only when pendingNames still held the channel, so a
        // profile stored after the response consumed pendingNames is not touched here.
        scheduler.runAsyncTimer(() -> {
            long now = System.currentTimeMillis();
            timestamps.forEach((channelId, time) -> {
                if (now - time > 30000) { // 30 seconds timeout
                    timestamps.remove(channelId);
                    pendingUsers.remove(channelId);
                    String name = pendingNames.remove(channelId);
                    if (name != null) {
                        profiles.remove(name.toLowerCase());
                        premiumNames.remove(name.toLowerCase());
                    }
                    verifyTokens.remove(channelId);
                    verifiedIds.remove(channelId);
                    offlineIds.remove(channelId);
                }
            });
        }, 20L * 30L, 20L * 30L);
    }

    /**
     * Without keys no listener is registered, so logins pass through untouched and isEnabled()
     * stays false.
     */
    public void enable() {
        if (keyPair == null) {
            logger.warning("Premium auto-login is disabled: RSA keys not generated.");
            return;
        }
        registerListener();
        this.enabled = true;
        logger.info("Standalone premium auto-login handler enabled.");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Map<String, GameProfile> getProfiles() {
        return profiles;
    }

    /**
     * Only login-start and encryption-response packets are routed; every other packet is left
     * alone. Each call registers a new listener instance.
     */
    private void registerListener() {
        PacketEvents.getAPI().getEventManager().registerListener(new PacketListenerAbstract() {
            @Override
            public void onPacketReceive(PacketReceiveEvent event) {
                if (event.getPacketType() == PacketType.Login.Client.LOGIN_START) {
                    handleLoginStart(event);
                } else if (event.getPacketType() == PacketType.Login.Client.ENCRYPTION_RESPONSE) {
                    handleEncryptionResponse(event);
                }
            }
        });
    }

    /**
     * Runs for every login start. Bedrock detection comes before the name check so names starting
     * with "." or "*" are not rejected by the pattern, and the one-shot verified and offline
     * passes come before cancelling so a channel that already finished the handshake gets its next
     * login start through uncancelled.
     */
    private void handleLoginStart(PacketReceiveEvent event) {
        User user = event.getUser();
        String channelId = getChannelId(user);

        WrapperLoginClientLoginStart startPacket = new WrapperLoginClientLoginStart(event);
        String username = startPacket.getUsername();

        if (isBedrockPlayer(startPacket, user)) {
            return; // Bedrock/Floodgate players are left to the normal login
        }

        // Two to sixteen letters, digits or underscores: "ab" and "Steve_1" pass, "a" and
        // "Steve-1" are kicked. This also keeps the name free of characters that would need
        // escaping in the session-server URL built later.
        if (username == null || !username.matches("^[a-zA-Z0-9_]{2,16}$")) {
            disconnectPlayer(event, "Invalid username format.");
            return;
        }

        // The flag is consumed so only a single login start rides on a completed verification.
        if (verifiedIds.contains(channelId)) {
            verifiedIds.remove(channelId);
            timestamps.remove(channelId);
            return;
        }

        if (offlineIds.contains(channelId)) {
            offlineIds.remove(channelId);
            timestamps.remove(channelId);
            return;
        }

        // Captured before the asynchronous lookups because the callbacks compare it with the
        // cached premium UUID; it is null when the packet carries no UUID.
        UUID clientProvidedUuid = startPacket.getPlayerUUID().orElse(null);

        // A handshake is already in flight for this channel, either awaiting lookups or awaiting
        // an encryption response, so the duplicate is dropped.
        if (pendingUsers.contains(channelId) || verifyTokens.containsKey(channelId)) {
            event.setCancelled(true);
            return;
        }

        // Stamped here so the sweep can expire a handshake that never completes.
        pendingUsers.add(channelId);
        timestamps.put(channelId, System.currentTimeMillis());

        // The original packet never reaches the server; login continues only through an encryption
        // request, an injected hello packet or a disconnect chosen in the callbacks below, which
        // run later and use the event only to reach its user.
        event.setCancelled(true);

        // A stored premium account needs a cached premium UUID or is kicked; a stored non-premium
        // account always goes offline; with no stored account, a cached premium UUID leads to
        // encryption and none leads to offline. When allow-premium-usernames is true the client
        // UUID must also equal the cached one, else the player is kicked (stored) or sent offline
        // (unstored); when false that comparison is skipped.
        accountDatabase.findAccount(username).thenAccept(account -> {
            if (account != null) {
                if (account.isPremium()) {
                    // Recorded before the UUID check so the outage fallback later refuses offline
                    // entry for this name.
                    premiumNames.add(username.toLowerCase());
                    // Stored as premium: verify against the cached Mojang UUID
                    authCache.getPremiumUuid(username).thenAccept(mojangCachedUuid -> {
                        if (mojangCachedUuid.isPresent()) {
                            if (allowPremiumUsernames()) {
                                if (clientProvidedUuid != null && clientProvidedUuid.equals(mojangCachedUuid.get())) {
                                    sendEncryptionRequest(event, username);
                                } else {
                                    disconnectPlayer(event, "Failed premium UUID verification check.");
                                }
                            } else {
                                sendEncryptionRequest(event, username);
                            }
                        } else {
                            disconnectPlayer(event, "Invalid premium account status verification.");
                        }
                    });
                } else {
                    offlineLogin(event, username);
                }
            } else {
                // No stored account: check whether the cached premium UUID matches the client's
                authCache.getPremiumUuid(username).thenAccept(mojangCachedUuid -> {
                    if (mojangCachedUuid.isPresent()) {
                        if (allowPremiumUsernames()) {
                            if (clientProvidedUuid != null && clientProvidedUuid.equals(mojangCachedUuid.get())) {
                                // Premium player identified, run the encryption flow
                                sendEncryptionRequest(event, username);
                            } else {
                                // UUID does not match the premium account: log in as offline player
                                offlineLogin(event, username);
                            }
                        } else {
                            sendEncryptionRequest(event, username);
                        }
                    } else {
                        // No premium UUID for this username: offline login
                        offlineLogin(event, username);
                    }
                });
            }
        });
    }

    /**
     * Acts only on channels this handler sent a request to; both entries are removed up front so a
     * repeated response finds nothing and passes through untouched.
     */
    private void handleEncryptionResponse(PacketReceiveEvent event) {
        User user = event.getUser();
        String channelId = getChannelId(user);

        byte[] expectedToken = verifyTokens.remove(channelId);
        String username = pendingNames.remove(channelId);
        if (expectedToken == null || username == null) {
            return;
        }

        // Cancelled before the asynchronous work, so the server never sees this packet.
        event.setCancelled(true);

        WrapperLoginClientEncryptionResponse responsePacket = new WrapperLoginClientEncryptionResponse(event);

        PrivateKey privateKey = keyPair.getPrivate();

        // RSA decryption, the HTTP call and reflection run off the packet thread. Any IOException
        // counts as a session-server outage; any other exception is a failed handshake.
        scheduler.runAsync(() -> {
            try {
                SecretKey secretKey = responsePacket.getSecretKey(privateKey);
                // Null when no key could be recovered; the null then reaches the hash, whose
                // exception lands in the catch below and disconnects.
                byte[] secretBytes = secretKey != null ? secretKey.getEncoded() : null;

                byte[] encryptedVerifyToken = responsePacket.getEncryptedVerifyToken().orElse(null);
                byte[] decryptedVerifyToken = null;
                if (encryptedVerifyToken != null) {
                    Cipher cipher = Cipher.getInstance("RSA");
                    cipher.init(Cipher.DECRYPT_MODE, privateKey);
                    decryptedVerifyToken = cipher.doFinal(encryptedVerifyToken);
                }

                // A missing or mismatched token fails here, since the expected token is never null
                // at this point and Arrays.equals of an array with null is false.
                if (!Arrays.equals(expectedToken, decryptedVerifyToken)) {
                    disconnectPlayer(event, "Failed encryption handshake verification.");
                    return;
                }

                // The empty server id matches the empty id sent in sendEncryptionRequest; the
                // session server only confirms a join whose hash was built from the same id,
                // secret and public key.
                String hexDigest = computeServerHash("", keyPair.getPublic().getEncoded(), secretBytes);

                // The name needs no URL encoding because only names of letters, digits and
                // underscores reach pendingNames.
                URL url = new URL(String.format(
                        "https://sessionserver.mojang.com/session/minecraft/hasJoined?username=%s&serverId=%s",
                        username, hexDigest
                ));

                // Connect and read each time out after 5000 ms; a timeout throws and takes the
                // outage path.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                // 200 carries the verified profile, 204 means the client did not join with this
                // hash, and any other code is treated as an outage. HttpURLConnection keeps the
                // status it already read, so the second check does not send a new request.
                if (conn.getResponseCode() == 200) {
                    try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                        JsonObject response = gson.fromJson(reader, JsonObject.class);
                        String idHex = response.get("id").getAsString();
                        String profileName = response.get("name").getAsString();

                        // AuthCache.parseUuid turns the session server's id string into the UUID
                        // used for both the profile and the hello packet.
                        UUID authUUID = AuthCache.parseUuid(idHex);
                        // LinkedHashMultimap keeps the properties in the order they arrived.
                        Multimap<String, Property> properties = LinkedHashMultimap.create();

                        if (response.has("properties")) {
                            for (JsonElement propEl : response.getAsJsonArray("properties")) {
                                JsonObject propObj = propEl.getAsJsonObject();
                                String propName = propObj.get("name").getAsString();
                                String propValue = propObj.get("value").getAsString();
                                // The signature is optional; unsigned properties are stored with a
                                // null signature.
                                String signature = propObj.has("signature") ? propObj.get("signature").getAsString() : null;
                                properties.put(propName, new Property(propName, propValue, signature));
                            }
                        }

                        // Stored under the lowercased login name rather than the name the session
                        // server returned, matching the key style of premiumNames.
                        GameProfile profile = createGameProfile(authUUID, profileName, properties);
                        profiles.put(username.toLowerCase(), profile);

                        // Both directions use the shared secret as key and IV in 8-bit CFB; these
                        // ciphers are passed only when the handler method found below takes two
                        // Cipher arguments.
                        Cipher decryptCipher = Cipher.getInstance("AES/CFB8/NoPadding");
                        decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretBytes, "AES"), new IvParameterSpec(secretBytes));
                        Cipher encryptCipher = Cipher.getInstance("AES/CFB8/NoPadding");
                        encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretBytes, "AES"), new IvParameterSpec(secretBytes));

                        Channel channel = (Channel) user.getChannel();
                        // The server's own handler is looked up by its pipeline name; without it
                        // encryption cannot be turned on, so the player is kicked.
                        Object packetHandler = channel.pipeline().get("packet_handler");
                        if (packetHandler == null) {
                            disconnectPlayer(event, "Failed to initialize pipeline encryption.");
                            return;
                        }

                        Method cipherMethod = null;
                        boolean singleArg = false;

                        // The first pass walks up the class chain for a one-argument method taking
                        // a SecretKey; only if none exists is a second pass made for a (Cipher,
                        // Cipher) method. The outcome, null included, is cached after the first
                        // search, so a failed search sends every later premium login to the
                        // disconnect below without searching again.
                        if (!methodCached) {
                            Class<?> handlerClass = packetHandler.getClass();
                            Class<?> curr = handlerClass;
                            while (curr != null && curr != Object.class) {
                                for (Method m : curr.getDeclaredMethods()) {
                                    if (m.getParameterCount() == 1 && SecretKey.class.isAssignableFrom(m.getParameterTypes()[0])) {
                                        cipherMethod = m;
                                        cipherMethod.setAccessible(true);
                                        singleArg = true;
                                        break;
                                    }
                                }
                                if (cipherMethod != null) break;
                                curr = curr.getSuperclass();
                            }

                            if (cipherMethod == null) {
                                curr = packetHandler.getClass();
                                while (curr != null && curr != Object.class) {
                                    for (Method m : curr.getDeclaredMethods()) {
                                        if (m.getParameterCount() == 2 && m.getParameterTypes()[0] == Cipher.class && m.getParameterTypes()[1] == Cipher.class) {
                                            cipherMethod = m;
                                            cipherMethod.setAccessible(true);
                                            break;
                                        }
                                    }
                                    if (cipherMethod != null) break;
                                    curr = curr.getSuperclass();
                                }
                            }

                            cachedCipherMethod = cipherMethod;
                            cachedSingleArg = singleArg;
                            methodCached = true;
                        } else {
                            cipherMethod = cachedCipherMethod;
                            singleArg = cachedSingleArg;
                        }

                        if (cipherMethod == null) {
                            disconnectPlayer(event, "Failed to locate connection encryption setup.");
                            return;
                        }

                        // The one-argument form receives only an AES key spec built from the
                        // secret; the prepared Cipher pair is used only in the two-argument form.
                        if (singleArg) {
                            cipherMethod.invoke(packetHandler, new SecretKeySpec(secretBytes, "AES"));
                        } else {
                            cipherMethod.invoke(packetHandler, decryptCipher, encryptCipher);
                        }

                        // Deferred one scheduler step after encryption is switched on; the channel
                        // is flagged as verified first, and the hello packet carries the Mojang
                        // UUID with the login name.
                        scheduler.runLater(() -> {
                            verifiedIds.add(channelId);
                            injectHelloPacket((Channel) user.getChannel(), username, authUUID);
                        }, 1L);
                    }
                } else if (conn.getResponseCode() == 204) {
                    disconnectPlayer(event, "Failed premium status verification check.");
                } else {
                    handleMojangOutage(event, username);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error verifying premium encryption response for " + username, ex);
                // SocketTimeoutException is itself an IOException, so connect and read timeouts
                // both take the outage path.
                if (ex instanceof IOException || ex instanceof SocketTimeoutException) {
                    handleMojangOutage(event, username);
                } else {
                    disconnectPlayer(event, "Failed encryption handshake verification.");
                }
            }
        });
    }

    /**
     * Moves the channel from the lookup stage to the token stage. The token and name are stored
     * before the request is sent, so a prompt response cannot arrive before there is a token to
     * check it against.
     */
    private void sendEncryptionRequest(PacketReceiveEvent event, String username) {
        User user = event.getUser();
        String channelId = getChannelId(user);

        // The client returns these four bytes encrypted with the public key, and
        // handleEncryptionResponse compares the decrypted result with them.
        byte[] randomBytes = new byte[4];
        ThreadLocalRandom.current().nextBytes(randomBytes);

        pendingUsers.remove(channelId);
        verifyTokens.put(channelId, randomBytes);
        pendingNames.put(channelId, username);

        scheduler.runLater(() -> {
            try {
                WrapperLoginServerEncryptionRequest encryptionRequest = new WrapperLoginServerEncryptionRequest(
                        "",
                        keyPair.getPublic().getEncoded(),
                        randomBytes
                );
                user.sendPacket(encryptionRequest);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error sending EncryptionRequest packet to " + username, e);
            }
        }, 1L);
    }

    /**
     * Marks the channel for a one-shot pass and resumes vanilla login one scheduler step later
     * with a name-derived UUID; no encryption is involved.
     */
    private void offlineLogin(PacketReceiveEvent event, String username) {
        User user = event.getUser();
        String channelId = getChannelId(user);

        pendingUsers.remove(channelId);
        offlineIds.add(channelId);

        // Version 3 UUID over "OfflinePlayer:" plus the name, the scheme vanilla servers use for
        // offline players. It is case-sensitive, so "Steve" and "steve" get different UUIDs.
        UUID offlineUUID = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));

        scheduler.runLater(() -> {
            injectHelloPacket((Channel) user.getChannel(), username, offlineUUID);
        }, 1L);
    }

    /**
     * Feeds a newly built hello packet straight into the server's packet_handler as if it had been
     * read from the socket. Failures are only logged; the connection itself is left as it is.
     */
    private void injectHelloPacket(Channel channel, String username, UUID uuid) {
        try {
            if (helloConstructor == null) {
                logger.severe("ServerboundHelloPacket constructor is not cached!");
                return;
            }
            Object helloPacket = helloConstructor.newInstance(username, uuid);
            ChannelHandlerContext ctx = channel.pipeline().context("packet_handler");
            if (ctx != null) {
                ((ChannelInboundHandler) ctx.handler()).channelRead(ctx, helloPacket);
            } else {
                logger.severe("Could not locate Spigot packet_handler in Netty pipeline!");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to reflectively inject ServerboundHelloPacket for " + username, e);
        }
    }

    /**
     * Clears every per-channel entry except profiles, then sends the disconnect packet and closes
     * the channel one scheduler step later, ignoring any failure in that step.
     */
    private void disconnectPlayer(PacketReceiveEvent event, String reason) {
        User user = event.getUser();
        String channelId = getChannelId(user);

        pendingUsers.remove(channelId);
        verifyTokens.remove(channelId);
        // The premium mark is dropped only when a name was still pending for this channel.
        String name = pendingNames.remove(channelId);
        if (name != null) {
            premiumNames.remove(name.toLowerCase());
        }
        verifiedIds.remove(channelId);
        offlineIds.remove(channelId);
        timestamps.remove(channelId);

        scheduler.runLater(() -> {
            try {
                // The reason is prefixed with a legacy section colour code and deserialized, so
                // reasons that already contain section codes keep them.
                TextComponent comp = LegacyComponentSerializer.legacySection().deserialize("§c" + reason);
                WrapperLoginServerDisconnect disconnectPacket = new WrapperLoginServerDisconnect(comp);
                user.sendPacket(disconnectPacket);
                ((Channel) user.getChannel()).close();
            } catch (Exception ignored) {}
        }, 1L);
    }

    /**
     * SHA-1 over the server id bytes, then the shared secret, then the encoded public key, in that
     * order. BigInteger reads the digest as signed, so a digest whose first bit is set gives a hex
     * string with a leading minus sign, and leading zero digits are dropped.
     */
    private String computeServerHash(String serverId, byte[] publicKeyEncoded, byte[] secretBytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(serverId.getBytes(StandardCharsets.US_ASCII));
            digest.update(secretBytes);
            digest.update(publicKeyEncoded);
            return new BigInteger(digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Gate for findConnection's recursion: primitives, arrays, JDK-internal packages and any class
     * whose name contains Logger, Thread or Method are not descended into.
     */
    private boolean isSafeToScan(Class<?> clazz) {
        if (clazz == null) return false;
        if (clazz.isPrimitive() || clazz.isArray()) return false;
        String name = clazz.getName();
        if (name.startsWith("java.") || name.startsWith("javax.")) return false;
        if (name.startsWith("sun.") || name.startsWith("com.sun.")) return false;
        if (name.contains("Logger") || name.contains("Thread") || name.contains("Method")) return false;
        return true;
    }

    /**
     * Depth-limited reflective search from an object to something that looks like a network
     * connection; depths 0 through 3 are scanned, so at most four levels of objects. Each level
     * first checks its own fields for a match, then recurses into promising fields.
     */
    private Object findConnection(Object current, int depth) {
        if (current == null || depth > 3) return null;
        Class<?> clazz = current.getClass();
        if (clazz.isArray()) return null;

        // The debug flag is read from the config on every call, so each recursion level looks it
        // up again.
        boolean debug = plugin.getConfig().getBoolean("debug", false);
        if (debug) {
            logger.info("[solroraAuth DEBUG] Scanning fields of: " + clazz.getName() + " (Depth: " + depth + ")");
        }

        // Pass 1: check for direct NetworkManager/Connection matches at this level
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Making a field accessible or reading it can throw; the surrounding catch skips
                // that field and moves on.
                field.setAccessible(true);
                try {
                    Object value = field.get(current);
                    if (value == null) continue;
                    String fieldNameLower = field.getName().toLowerCase();
                    String valType = value.getClass().getName();

                    // Matches a value whose class name contains Connection or NetworkManager,
                    // excludes ServerConnection, and requires net.minecraft or network in the
                    // name; a value of class net.minecraft.network.Connection, for example, is
                    // returned at once.
                    if ((valType.contains("Connection") || valType.contains("NetworkManager"))
                            && !valType.contains("ServerConnection")
                            && (valType.contains("net.minecraft") || valType.contains("network"))) {
                        if (debug) {
                            logger.info("[solroraAuth DEBUG] Found direct connection match: " + field.getName() + " (" + valType + ")");
                        }
                        return value;
                    }

                    // Injector/socket wrappers may expose getNetworkManager()
                    if ((fieldNameLower.contains("injector") || fieldNameLower.contains("socket") || valType.contains("Injector") || valType.contains("Socket"))) {
                        try {
                            Method m = value.getClass().getMethod("getNetworkManager");
                            Object networkManager = m.invoke(value);
                            if (networkManager != null) {
                                if (debug) {
                                    logger.info("[solroraAuth DEBUG] Resolved via getNetworkManager() on: " + field.getName());
                                }
                                return networkManager;
                            }
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
            }
        }

        // Pass 2: dive deeper into promising packet pipeline/player structures
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                field.setAccessible(true);
                try {
                    Object value = field.get(current);
                    // Skipping a field that points back at the same object avoids direct
                    // self-recursion; longer cycles are bounded by the depth limit.
                    if (value == null || value == current) continue;
                    String fieldNameLower = field.getName().toLowerCase();
                    String valType = value.getClass().getName();

                    // At depth 0 every field is followed; below that only fields whose name or
                    // value class hints at an injector, socket, connection, channel or delegate.
                    boolean isPromising = depth == 0 ||
                            fieldNameLower.contains("injector") || fieldNameLower.contains("socket") ||
                            fieldNameLower.contains("connection") || fieldNameLower.contains("channel") ||
                            fieldNameLower.contains("delegate") ||
                            valType.contains("Injector") || valType.contains("Socket") ||
                            valType.contains("Connection") || valType.contains("Channel");

                    if (isPromising && isSafeToScan(value.getClass())) {
                        Object found = findConnection(value, depth + 1);
                        if (found != null) return found;
                    }
                } catch (Exception ignored) {}
            }
        }
        return null;
    }

    /**
     * Three strategies in turn: a field search from the player, a field search from the invocation
     * handler when the player is a dynamic proxy, and a walk through the public fields of the
     * getHandle() result looking for a nested Connection-typed field. Null comes back when all
     * fail or an error is logged.
     */
    private Object extractNetworkManager(Player player) {
        try {
            Object found = findConnection(player, 0);
            if (found != null) return found;

            if (Proxy.isProxyClass(player.getClass())) {
                Object invocationHandler = Proxy.getInvocationHandler(player);
                found = findConnection(invocationHandler, 0);
                if (found != null) return found;
            }

            // Fallback: look through the connection fields of the player handle
            try {
                Object handle = player.getClass().getMethod("getHandle").invoke(player);
                // getFields sees only public fields, while the inner loop reads declared fields of
                // the connection object after making them accessible.
                for (Field field : handle.getClass().getFields()) {
                    if (field.getType().getName().contains("Connection") || field.getType().getName().contains("ServerGamePacketListenerImpl")) {
                        Object connObj = field.get(handle);
                        if (connObj != null) {
                            for (Field f2 : connObj.getClass().getDeclaredFields()) {
                                if (f2.getType().getName().contains("Connection")) {
                                    f2.setAccessible(true);
                                    Object netMan = f2.get(connObj);
                                    if (netMan != null) return netMan;
                                }
                            }
                        }
                    }
                }
            } catch (NoSuchMethodException ignored) {}
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to extract NetworkManager from player connection!", e);
        }
        return null;
    }

    /**
     * Tries a properties() accessor first, then getProperties(), covering profile classes that
     * expose either. The unchecked cast assumes the returned object is a Multimap.
     */
    public static Multimap<String, Property> getPropertiesMap(GameProfile profile) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        try {
            Method m = profile.getClass().getMethod("properties");
            return (Multimap<String, Property>) m.invoke(profile);
        } catch (NoSuchMethodException e) {
            return (Multimap<String, Property>) profile.getClass().getMethod("getProperties").invoke(profile);
        }
    }

    /**
     * Replaces the first instance Multimap field found up the holder's class chain with a
     * LinkedHashMultimap copy of its contents, so later putAll calls do not hit an unmodifiable
     * map. Failures, such as a declared field type the copy cannot be assigned to, are logged and
     * leave the holder unchanged.
     */
    private static void makeMultimapMutable(Object holder) {
        if (holder == null) return;
        try {
            Class<?> cls = holder.getClass();
            Field multimapField = null;

            Class<?> cur = cls;
            while (cur != null && cur != Object.class) {
                Field field = null;
                for (Field f : cur.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    Object value = null;
                    try {
                        value = f.get(holder);
                    } catch (Throwable ignored) {}
                    if (value instanceof Multimap) {
                        field = f;
                        break;
                    }
                    // The declared type alone is enough, even when the value is null or could not
                    // be read.
                    if (Multimap.class.isAssignableFrom(f.getType())) {
                        field = f;
                        break;
                    }
                }

                if (field != null) {
                    multimapField = field;
                    break;
                }
                cur = cur.getSuperclass();
            }

            if (multimapField != null) {
                multimapField.setAccessible(true);
                // The copy keeps the existing entries; if reading the old value fails, an empty
                // map is installed instead.
                Multimap<String, Property> mutable = LinkedHashMultimap.create();
                try {
                    Object existing = multimapField.get(holder);
                    if (existing instanceof Multimap) {
                        mutable.putAll((Multimap<String, Property>) existing);
                    }
                } catch (Throwable ignored) {}
                multimapField.set(holder, mutable);
            }
        } catch (Throwable t) {
            Bukkit.getLogger().log(Level.SEVERE, "[solroraAuth] Failed to make properties map mutable reflectively", t);
        }
    }

    /**
     * Builds a profile carrying the given properties across authlib versions whose constructors
     * differ. Three-argument constructors are tried first, passing the map directly when it fits
     * or building an instance of the third parameter's type. Otherwise a two-argument profile is
     * made and the properties are copied in, with further reflective attempts if its map is
     * read-only. Errors are swallowed or logged, so callers always get a profile, possibly without
     * properties.
     */
    public static GameProfile createGameProfile(UUID uuid, String name, Multimap<String, Property> properties) {
        // Try to construct via declared constructors (accept any type for the 3rd param)
        try {
            for (Constructor<?> ctor : GameProfile.class.getDeclaredConstructors()) {
                if (ctor.getParameterCount() != 3) continue;
                ctor.setAccessible(true);
                Class<?> propType = ctor.getParameterTypes()[2];

                if (propType.isInstance(properties)) {
                    return (GameProfile) ctor.newInstance(uuid, name, properties);
                }

                // Attempt to create an equivalent instance of the parameter type that is mutable
                try {
                    Object created = null;
                    Constructor<?>[] propCtors = propType.getDeclaredConstructors();
                    // Fewest parameters first, so a no-argument constructor wins over one taking a
                    // Multimap.
                    Arrays.sort(propCtors, (a, b) -> Integer.compare(a.getParameterCount(), b.getParameterCount()));
                    for (Constructor<?> pc : propCtors) {
                        pc.setAccessible(true);
                        try {
                            if (pc.getParameterCount() == 0) {
                                created = pc.newInstance();
                                break;
                            }
                            if (pc.getParameterCount() == 1) {
                                Class<?> p0 = pc.getParameterTypes()[0];
                                // A one-argument constructor is used when it accepts the given map
                                // or any Multimap; its own exceptions just move on to the next
                                // constructor.
                                if (p0.isInstance(properties) || Multimap.class.isAssignableFrom(p0)) {
                                    created = pc.newInstance(properties);
                                    break;
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                    if (created == null) {
                        // fallback: try to use the properties instance directly if assignable
                        if (propType.isInstance(properties)) created = properties;
                    }
                    if (created != null) {
                        // Make sure created instance is mutable
                        makeMultimapMutable(created);
                        // If created is a Multimap instance and different from provided properties, copy contents
                        if (created instanceof Multimap && created != properties) {
                            ((Multimap<String, Property>) created).putAll(properties);
                        }
                        return (GameProfile) ctor.newInstance(uuid, name, created);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // Fallback: create a profile without properties and copy the properties into it
        GameProfile profile = new GameProfile(uuid, name);

        // First, attempt to locate the mutable properties map via getPropertiesMap; if mutable, copy
        try {
            Multimap<String, Property> currentProps = getPropertiesMap(profile);
            if (currentProps != null) {
                try {
                    currentProps.putAll(properties);
                } catch (UnsupportedOperationException e) {
                    // attempt to make the map mutable and retry
                    makeMultimapMutable(currentProps);
                    try {
                        currentProps.putAll(properties);
                    } catch (UnsupportedOperationException e2) {
                        // final fallback: attempt to find any Multimap field on GameProfile and replace it
                        Field f = null;
                        // Looked up by the name properties first, then as any Multimap-typed
                        // declared field; if a fitting instance can be built it replaces the
                        // profile's field and the profile is returned early.
                        try { f = GameProfile.class.getDeclaredField("properties"); } catch (NoSuchFieldException ignored) {
                            // search fields
                            for (Field cand : GameProfile.class.getDeclaredFields()) {
                                if (Multimap.class.isAssignableFrom(cand.getType())) { f = cand; break; }
                            }
                        }
                        if (f != null) {
                            f.setAccessible(true);
                            // create empty instance of declared type if possible
                            Class<?> fType = f.getType();
                            Object created = null;
                            Constructor<?>[] fCtors = fType.getDeclaredConstructors();
                            Arrays.sort(fCtors, (a, b) -> Integer.compare(a.getParameterCount(), b.getParameterCount()));
                            for (Constructor<?> fc : fCtors) {
                                fc.setAccessible(true);
                                try {
                                    if (fc.getParameterCount() == 0) { created = fc.newInstance(); break; }
                                    if (fc.getParameterCount() == 1) {
                                        Class<?> p0 = fc.getParameterTypes()[0];
                                        if (p0.isInstance(properties) || Multimap.class.isAssignableFrom(p0)) {
                                            created = fc.newInstance(properties); break;
                                        }
                                    }
                                } catch (Throwable ignored) {}
                            }
                            if (created == null && fType.isInstance(properties)) {
                                created = properties;
                            }
                            if (created != null) {
                                makeMultimapMutable(created);
                                if (created instanceof Multimap && created != properties) {
                                    ((Multimap<String, Property>) created).putAll(properties);
                                }
                                f.set(profile, created);
                                return profile;
                            }
                        }
                        // Rethrown when nothing could be built, so the error is logged below and a
                        // profile without the properties is returned.
                        throw e2;
                    }
                }
            }
        } catch (Throwable t) {
            Bukkit.getLogger().log(Level.SEVERE, "[solroraAuth] Failed to copy properties to new GameProfile", t);
        }

        // The profile may lack properties if every attempt failed
        return profile;
    }

    /**
     * Three independent checks, each guarded so an error only makes that check count as false:
     * Floodgate or Geyser handler names in the pipeline, a Floodgate-style UUID when the floodgate
     * plugin is enabled, and a name starting with "." or "*". The cheap pipeline scan runs first.
     */
    private boolean isBedrockPlayer(WrapperLoginClientLoginStart packet, User user) {
        try {
            Channel channel = (Channel) user.getChannel();
            if (channel != null) {
                for (String name : channel.pipeline().names()) {
                    String n = name.toLowerCase();
                    if (n.contains("floodgate") || n.contains("geyser")) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {}

        try {
            Optional<UUID> uuidOpt = packet.getPlayerUUID();
            if (uuidOpt.isPresent()) {
                UUID uuid = uuidOpt.get();
                if (Bukkit.getPluginManager().isPluginEnabled("floodgate")) {
                    // A Java client can send zero upper bits too; they mark a Bedrock player only where Floodgate runs.
                    if (uuid.getMostSignificantBits() == 0L) {
                        return true;
                    }
                    try {
                        Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                        // The API is reached by reflection, so servers without it fall through
                        // quietly; isFloodgateId is tried before isFloodgatePlayer, and either
                        // returning true marks the player.
                        Object api = apiClass.getMethod("getInstance").invoke(null);
                        boolean isFgId = false;
                        try {
                            isFgId = (boolean) apiClass.getMethod("isFloodgateId", UUID.class).invoke(api, uuid);
                        } catch (Throwable ignored) {}
                        if (isFgId) return true;
                        try {
                            isFgId = (boolean) apiClass.getMethod("isFloodgatePlayer", UUID.class).invoke(api, uuid);
                        } catch (Throwable ignored) {}
                        if (isFgId) return true;
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        try {
            String name = packet.getUsername();
            if (name != null && (name.startsWith(".") || name.startsWith("*"))) {
                return true;
            }
        } catch (Throwable ignored) {}

        return false;
    }

    /**
     * Chooses what a player gets when the session server is unreachable or answers with an
     * unexpected code: with fallback crack, names not in premiumNames go offline; otherwise, or
     * for premium names, the configured message kicks the player. Settings come from the premium
     * config only when the plugin is SolroraAuth; otherwise the defaults above apply.
     */
    private void handleMojangOutage(PacketReceiveEvent event, String username) {
        String fallback = "kick";
        String kickMessage = "<red>Mojang authentication servers are currently down. Please try again later.";
        if (plugin instanceof SolroraAuth) {

            FileConfiguration config = ((SolroraAuth) plugin).getConfigManager().getPremium();
            // Lowercased, so "Crack" and "CRACK" also select the offline fallback.
            fallback = config.getString("mojang-outage.fallback", "kick").toLowerCase();
            kickMessage = config.getString("mojang-outage.kick-message", kickMessage);
        }

        if ("crack".equals(fallback)) {
            if (premiumNames.contains(username.toLowerCase())) {
                // Names known as premium are never let in as offline players
                disconnectPlayer(event, LegacyComponentSerializer.legacySection().serialize(Messages.format(kickMessage)));
            } else {
                offlineLogin(event, username);
            }
        } else {
            // The formatted message is serialized to legacy section text because disconnectPlayer
            // takes a plain string and deserializes it again.
            disconnectPlayer(event, LegacyComponentSerializer.legacySection().serialize(Messages.format(kickMessage)));
        }
    }

    /**
     * Read from the premium config at each call with a default of true; true makes
     * handleLoginStart demand a matching client UUID before treating a name with a cached premium
     * UUID as premium.
     */
    private boolean allowPremiumUsernames() {
        if (plugin instanceof SolroraAuth) {
            return ((SolroraAuth) plugin).getConfigManager().getPremium().getBoolean("cracked-players.allow-premium-usernames", true);
        }
        return true;
    }

    /**
     * Netty's long-form channel id keys every state map; the remote address string is used instead
     * when the channel object is not a Netty Channel.
     */
    private String getChannelId(User user) {
        Object channelObj = user.getChannel();
        if (channelObj instanceof Channel) {
            return ((Channel) channelObj).id().asLongText();
        }
        return user.getAddress().toString();
    }
}
