package net.md_5.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Inflater;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.event.EventHandler;
import net.caltano.nullcordx.ProxyTestSupport;
import net.caltano.nullcordx.api.events.HAProxyConnectionInitEvent;
import net.caltano.nullcordx.config.MotdSettings;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The proxy listens on the address of its config.yml listener: real clients ping it, log in to
 * the anti-bot's virtual world and are refused for an invalid name; behind a PROXY protocol
 * listener the header gives the client's address; an address over the connection throttle's limit
 * is closed. The clients come from loopback addresses
 * outside the ignored 127.0.0.1/24 of the default settings, one each, as one that leaves the check
 * is blacklisted.
 */
class ListenerTest {

    /**
     * Filled from the proxy's threads and read by the test thread.
     */
    private static final List<SocketAddress> PROXIED = new CopyOnWriteArrayList<>();
    private static BungeeCord bungee;

    @BeforeAll
    static void start() throws Exception {
        bungee = ProxyTestSupport.host();
        ProxyTestSupport.start(bungee, n -> { });
        // Registered after start; only the PROXY protocol test makes it fire.
        bungee.getPluginManager().registerListener(null, new Proxied());
    }

    /** Records the PROXY protocol connections and cancels the one from 127.0.1.45. */
    public static class Proxied implements Listener {
        @EventHandler
        public void onProxied(HAProxyConnectionInitEvent event) {
            PROXIED.add(event.getSocketAddress());
            event.setCancelled(((InetSocketAddress) event.getSocketAddress()).getHostString().equals("127.0.1.45"));
        }
    }

    /**
     * Binds the listener of config.yml, on a free loopback port and with the PROXY protocol or not,
     * through the proxy's own start.
     */
    private static int listen(boolean proxyProtocol) throws Exception {
        int port;
        // This socket only finds a free port and is closed at once so the proxy can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path config = Path.of("config.yml");
        String settings = Files.readString(config);
        try {
            Files.writeString(config, settings.replace("0.0.0.0:25577", "127.0.0.1:" + port)
                    .replace("proxy_protocol: false", "proxy_protocol: " + proxyProtocol));
            bungee.loadConfig();
        } finally {
            Files.writeString(config, settings);
        }
        // Binds the listener that loadConfig just read.
        bungee.start();
        return port;
    }

    @Test
    void clientsPingLogInAndAreRefusedAnInvalidName() throws Exception {
        int port = listen(false);

        try (Socket socket = connect(port, "127.0.1.40")) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Next state 1 is status; the single byte after it is the empty status request, id 0.
            send(out, handshake(765, 1));
            send(out, new byte[] {0});
            Frame status = read(new DataInputStream(socket.getInputStream()), false);
            JsonObject json = JsonParser.parseString(status.string()).getAsJsonObject();
            BaseComponent description = ComponentSerializer.deserialize(json.get("description").toString());
            // Colors are stripped on both sides, so only the text is compared.
            assertEquals(ChatColor.stripColor(MotdSettings.IMP.MOTD.CUSTOM.MOTD.toLegacyText()), ChatColor.stripColor(description.toLegacyText()));
        }

        try (Socket socket = connect(port, "127.0.1.41")) {
            List<Integer> ids = logIn(socket, "Player");
            // set compression, login success, then the virtual world's join game
            assertEquals(List.of(0x03, 0x02, 0x01), ids.subList(0, 3), ids.toString());
        }

        try (Socket socket = connect(port, "127.0.1.42")) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Next state 2 is login; the empty name is what the proxy refuses.
            send(out, handshake(47, 2));
            send(out, login(""));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Frame kick = read(in, false);
            assertEquals(0x00, kick.id);
            String reason = kick.string();
            assertTrue(reason.contains(ChatColor.stripColor(bungee.getTranslationComponent("name_invalid").toLegacyText())), reason);
            // After the kick the proxy closes the connection.
            assertEquals(-1, in.read());
        }
    }

    @Test
    void proxyProtocolGivesTheClientsAddress() throws Exception {
        int port = listen(true);

        try (Socket socket = connect(port, "127.0.0.1")) {
            // The PROXY header goes first, before any Minecraft packet.
            socket.getOutputStream().write("PROXY TCP4 127.0.1.44 127.0.0.1 40000 25577\r\n".getBytes(StandardCharsets.US_ASCII));
            // from 127.0.0.1 the login would skip the filter: it is the header's address that is checked
            assertEquals(List.of(0x03, 0x02, 0x01), logIn(socket, "Proxied").subList(0, 3));
        }
        try (Socket socket = connect(port, "127.0.0.1")) {
            socket.getOutputStream().write("PROXY TCP4 127.0.1.45 127.0.0.1 40000 25577\r\n".getBytes(StandardCharsets.US_ASCII));
            // the event's listener cancels this one
            assertEquals(-1, socket.getInputStream().read());
        }
        // Only this test connects through a PROXY protocol listener, so the list holds both
        // headers' addresses in order.
        assertEquals(List.of(new InetSocketAddress("127.0.1.44", 40000), new InetSocketAddress("127.0.1.45", 40000)), PROXIED);
    }

    @Test
    void connectionsOverTheThrottleLimitAreClosed() throws Exception {
        int port = listen(false);
        List<Socket> sockets = new ArrayList<>();
        try {
            // config.yml's connection_throttle_limit connections from an address, then one more
            for (int i = 0; i <= bungee.getConfig().getThrottleLimit(); i++) {
                sockets.add(connect(port, "127.0.1.46"));
            }
            // the server takes them in on several threads: any one of them may be the one too many
            int closed = 0;
            for (Socket socket : sockets) {
                // A socket the proxy keeps open times out after 500 ms instead of blocking for the
                // 20 s set in connect.
                socket.setSoTimeout(500);
                try {
                    closed += socket.getInputStream().read() == -1 ? 1 : 0;
                } catch (SocketTimeoutException open) {
                    // still open
                }
            }
            assertEquals(1, closed);
            assertEquals(Set.of(InetAddress.getByName("127.0.1.46")), bungee.getConnectionThrottle().getAllInetAddress());
        } finally {
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }

    private static Socket connect(int port, String ip) throws Exception {
        Socket socket = new Socket();
        // Binding a chosen loopback address gives each client its own source address; port 0 takes
        // any free port.
        socket.bind(new InetSocketAddress(ip, 0));
        socket.connect(new InetSocketAddress("127.0.0.1", port));
        // A missing answer fails the test after 20 s instead of hanging it.
        socket.setSoTimeout(20_000);
        return socket;
    }

    private static List<Integer> logIn(Socket socket, String name) throws Exception {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        send(out, handshake(47, 2));
        send(out, login(name));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        List<Integer> ids = new ArrayList<>();
        boolean compressed = false;
        while (ids.size() < 3) {
            Frame frame = read(in, compressed);
            // Only a first frame with id 0x03, set compression, turns compression on; every later
            // frame starts with a data length.
            compressed |= frame.id == 0x03 && ids.isEmpty();
            ids.add(frame.id);
        }
        return ids;
    }

    private static byte[] handshake(int version, int next) throws Exception {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        writeVarInt(packet, 0x00);
        writeVarInt(packet, version);
        writeString(packet, "localhost");
        // The port field is two bytes, high byte first.
        packet.write(0x63);
        packet.write(0xDD);
        writeVarInt(packet, next);
        return packet.toByteArray();
    }

    private static byte[] login(String name) throws Exception {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        writeVarInt(packet, 0x00);
        writeString(packet, name);
        return packet.toByteArray();
    }

    private static void send(DataOutputStream out, byte[] packet) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        writeVarInt(frame, packet.length);
        frame.write(packet);
        out.write(frame.toByteArray());
        out.flush();
    }

    private record Frame(int id, DataInputStream body) {

        String string() throws Exception {
            // A string is a VarInt byte length, then that many UTF-8 bytes.
            byte[] text = new byte[readVarInt(body)];
            body.readFully(text);
            return new String(text, StandardCharsets.UTF_8);
        }
    }

    private static Frame read(DataInputStream in, boolean compressed) throws Exception {
        // A frame is a VarInt length, then that many bytes.
        byte[] frame = new byte[readVarInt(in)];
        in.readFully(frame);
        DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(frame));
        int dataLength = compressed ? readVarInt(body) : 0;
        // A data length of 0 marks a packet sent uncompressed; the rest of the frame is then the
        // packet itself.
        if (dataLength > 0) {
            Inflater inflater = new Inflater();
            inflater.setInput(body.readAllBytes());
            byte[] data = new byte[dataLength];
            // One inflate call fills a buffer of exactly the announced size.
            inflater.inflate(data);
            inflater.end();
            body = new DataInputStream(new java.io.ByteArrayInputStream(data));
        }
        // The Frame's body is left just past the packet id.
        return new Frame(readVarInt(body), body);
    }

    private static int readVarInt(DataInputStream in) throws Exception {
        int value = 0;
        // Seven bits per byte, low group first, high bit set while more follow: AC 02 reads as
        // 300.
        for (int shift = 0; ; shift += 7) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            // Unsigned shift, so a negative value ends after five bytes.
            value >>>= 7;
        }
        out.write(value);
    }

    private static void writeString(ByteArrayOutputStream out, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }
}
