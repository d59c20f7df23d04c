// Stand-in for a Minecraft client's connection (netty channel, PacketEvents user, the client's login side); no real network.
package standin.net;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.DefaultChannelId;
import io.netty.channel.embedded.EmbeddedChannel;

import me.solrora.peyajauth.libs.packetevents.impl.PacketEvents;
import me.solrora.peyajauth.libs.packetevents.impl.PacketEventsAPI;
import me.solrora.peyajauth.libs.packetevents.impl.event.PacketReceiveEvent;
import me.solrora.peyajauth.libs.packetevents.impl.event.PacketSendEvent;
import me.solrora.peyajauth.libs.packetevents.impl.event.ProtocolPacketEvent;
import me.solrora.peyajauth.libs.packetevents.impl.protocol.item.ItemStack;
import me.solrora.peyajauth.libs.packetevents.impl.protocol.item.type.ItemTypes;
import me.solrora.peyajauth.libs.packetevents.impl.protocol.packettype.PacketType;
import me.solrora.peyajauth.libs.packetevents.impl.protocol.player.User;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.PacketWrapper;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.login.client.WrapperLoginClientEncryptionResponse;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.login.client.WrapperLoginClientLoginStart;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.login.server.WrapperLoginServerDisconnect;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.login.server.WrapperLoginServerEncryptionRequest;
import me.solrora.peyajauth.libs.packetevents.impl.wrapper.play.server.WrapperPlayServerWindowItems;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import net.minecraft.network.protocol.login.ServerboundHelloPacket;

/**
 * One client connection: an EmbeddedChannel with a `packet_handler`, its PacketEvents User, and the
 * client's side of the login (a premium client answers an encryption request, a cracked one cannot).
 */
public final class Connection {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String name;
    private final UUID clientUuid;
    // The premium client's profile id (32 hex digits); null for a cracked client.
    private final String profileId;
    private final Consumer<String> out;
    private final BiConsumer<String, UUID> proceed;
    private final EmbeddedChannel channel;
    private final PacketHandler packetHandler;
    private final User user;
    private final AtomicBoolean loginDone = new AtomicBoolean();
    private volatile Object player;
    private volatile byte[] clientSecret;

    private Connection(String name, InetSocketAddress address, UUID clientUuid, String profileId,
                       Consumer<String> out, BiConsumer<String, UUID> proceed) {
        this.name = name;
        this.clientUuid = clientUuid;
        this.profileId = profileId;
        this.out = out;
        this.proceed = proceed;
        this.packetHandler = new PacketHandler(this);
        // Each connection gets its own id: the plugin keys login state on it.
        this.channel = new EmbeddedChannel(DefaultChannelId.newInstance());
        this.channel.pipeline().addLast("packet_handler", packetHandler);
        this.user = new User(channel, address, this::receive);
    }

    public static Connection open(String name, InetSocketAddress address, UUID clientUuid, boolean premium,
                                  Consumer<String> out, BiConsumer<String, UUID> proceed) {
        String profileId = premium ? lookupProfileId(name, out) : null;
        UUID sentUuid = profileId != null ? fromHex(profileId) : clientUuid;
        Connection connection = new Connection(name, address, sentUuid, profileId, out, proceed);
        connection.startLogin();
        return connection;
    }

    private void startLogin() {
        PacketEventsAPI api = PacketEvents.getAPI();
        if (api == null) {
            finishLogin(name, clientUuid);
            return;
        }
        PacketReceiveEvent event = new PacketReceiveEvent(PacketType.Login.Client.LOGIN_START, user, null,
                new WrapperLoginClientLoginStart(name, clientUuid).getPacket());
        api.getEventManager().callEvent(event);
        if (!event.isCancelled()) {
            WrapperLoginClientLoginStart start = new WrapperLoginClientLoginStart(event);
            finishLogin(start.getUsername(), start.getPlayerUUID().orElse(clientUuid));
        }
    }

    private void finishLogin(String loginName, UUID uuid) {
        if (loginDone.compareAndSet(false, true)) {
            proceed.accept(loginName, uuid);
        }
    }

    /** What the client does with a packet that the server sends to the User. */
    private void receive(PacketWrapper packet) {
        // Only a login disconnect and an encryption request get a response here; any other packet
        // sent to the User is dropped, where a real client would act on it.
        if (packet instanceof WrapperLoginServerDisconnect disconnect) {
            loginDone.set(true);
            out.accept("disconnected: " + PlainTextComponentSerializer.plainText().serialize(disconnect.getReason()));
        } else if (packet instanceof WrapperLoginServerEncryptionRequest request) {
            if (profileId == null) {
                out.accept("cannot answer the encryption request (cracked client)");
            } else {
                answer(request);
            }
        }
    }

    /** The premium client's answer, as the Minecraft client makes it. */
    private void answer(WrapperLoginServerEncryptionRequest request) {
        try {
            byte[] secret = new byte[16];
            RANDOM.nextBytes(secret);
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(request.getServerId().getBytes(StandardCharsets.US_ASCII));
            sha1.update(secret);
            sha1.update(request.getPublicKeyBytes());
            joinSession(new BigInteger(sha1.digest()).toString(16));

            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(request.getPublicKeyBytes()));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedSecret = rsa.doFinal(secret);
            byte[] encryptedToken = rsa.doFinal(request.getVerifyToken());
            this.clientSecret = secret;
            fire(new PacketReceiveEvent(PacketType.Login.Client.ENCRYPTION_RESPONSE, user, null,
                    new WrapperLoginClientEncryptionResponse(encryptedSecret, encryptedToken).getPacket()));
        } catch (GeneralSecurityException e) {
            out.accept("cannot answer the encryption request: " + e);
        }
    }

    private void joinSession(String serverHash) {
        JsonObject body = new JsonObject();
        body.addProperty("accessToken", UUID.randomUUID().toString().replace("-", ""));
        body.addProperty("selectedProfile", profileId);
        body.addProperty("serverId", serverHash);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("https://sessionserver.mojang.com/session/minecraft/join").openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            try (OutputStream stream = conn.getOutputStream()) {
                stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code != 204 && code != 200) {
                out.accept("session server refused the join: HTTP " + code);
            }
        } catch (IOException e) {
            out.accept("cannot reach the session server: " + e.getMessage());
        }
    }

    private static String lookupProfileId(String name, Consumer<String> out) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("https://api.mojang.com/users/profiles/minecraft/" + name).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() == 200) {
                try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                    return JsonParser.parseReader(reader).getAsJsonObject().get("id").getAsString().replace("-", "");
                }
            }
            out.accept("no premium profile for " + name + ", joining as a cracked client");
        } catch (IOException e) {
            out.accept("cannot reach api.mojang.com (" + e.getMessage() + "), joining as a cracked client");
        }
        return null;
    }

    private static UUID fromHex(String hex) {
        return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16), Long.parseUnsignedLong(hex.substring(16), 16));
    }

    private static void fire(ProtocolPacketEvent event) {
        PacketEventsAPI api = PacketEvents.getAPI();
        if (api != null) {
            api.getEventManager().callEvent(event);
        }
    }

    /** Once joined: the player object that send events carry. */
    public void attach(Object bukkitPlayer) {
        this.player = bukkitPlayer;
    }

    /** Sends a window's items through PacketEvents and prints what the client receives. */
    public void sendWindowItems(int windowId, List<Slot> slots) {
        List<ItemStack> items = new ArrayList<>();
        for (Slot slot : slots) {
            items.add(ItemStack.builder().type(ItemTypes.getByName(slot.type())).amount(slot.amount()).build());
        }
        WrapperPlayServerWindowItems packet = new WrapperPlayServerWindowItems(windowId, items, ItemStack.builder().type(ItemTypes.AIR).build());
        PacketSendEvent event = new PacketSendEvent(PacketType.Play.Server.WINDOW_ITEMS, user, player, packet.getPacket());
        fire(event);
        if (event.isCancelled()) {
            return;
        }
        WrapperPlayServerWindowItems received = new WrapperPlayServerWindowItems(event);
        StringBuilder line = new StringBuilder("inventory window " + received.getWindowId() + ": ");
        line.append(received.getItems().isEmpty() ? "no slots" : compact(received.getItems()));
        received.getCarriedItem().filter(item -> item.getType() != ItemTypes.AIR)
                .ifPresent(item -> line.append(", cursor: ").append(item.getType().getName()).append(" x").append(item.getAmount()));
        out.accept(line.toString());
    }

    /** Items as "type xAmount"; a run of empty slots as "air xCount". */
    private static String compact(List<ItemStack> items) {
        List<String> parts = new ArrayList<>();
        int emptyRun = 0;
        for (ItemStack item : items) {
            if (item == null || item.getType() == ItemTypes.AIR || item.getAmount() <= 0) {
                emptyRun++;
                continue;
            }
            if (emptyRun > 0) {
                parts.add("air x" + emptyRun);
                emptyRun = 0;
            }
            parts.add(item.getType().getName() + " x" + item.getAmount());
        }
        if (emptyRun > 0) {
            parts.add("air x" + emptyRun);
        }
        return String.join(", ", parts);
    }

    public String describe() {
        SecretKey key = packetHandler.encryptionKey;
        if (key == null) {
            return "encryption: off";
        }
        byte[] secret = clientSecret;
        return secret == null || Arrays.equals(secret, key.getEncoded()) ? "encryption: on" : "encryption: on (key differs from the client's)";
    }

    public void close() {
        loginDone.set(true);
        channel.close();
    }

    /**
     * Stand-in for the server's `packet_handler`: turns on encryption with a key, and takes the hello packet
     * that lets the login go on.
     */
    private static final class PacketHandler extends ChannelInboundHandlerAdapter {

        private final Connection connection;
        private volatile SecretKey encryptionKey;

        private PacketHandler(Connection connection) {
            this.connection = connection;
        }

        public void setupEncryption(SecretKey key) {
            // This only records the key for describe; nothing is added to the pipeline, whereas
            // the server's own connection installs cipher handlers so the traffic is encrypted
            // from then on.
            this.encryptionKey = key;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // Only the hello packet is acted on, and it just lets the login go on; every other
            // message is passed down the pipeline untouched, where the server's packet_handler
            // hands packets to its packet listener.
            if (msg instanceof ServerboundHelloPacket hello) {
                connection.finishLogin(hello.getName(), hello.getUuid());
            } else {
                ctx.fireChannelRead(msg);
            }
        }
    }
}
