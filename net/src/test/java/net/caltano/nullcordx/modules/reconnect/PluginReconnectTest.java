package net.caltano.nullcordx.modules.reconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

import org.junit.jupiter.api.Test;

/**
 * The server a player leaves from is kept, in YAML or JSON, and given back on his next
 * join, also after the module was disabled and enabled again.
 */
class PluginReconnectTest {

    /**
     * Answers by method name; any boolean method gets false, since null for a primitive return
     * would throw.
     */
    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Function<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : answers.apply(method.getName()));
    }

    @Test
    void lastServerIsSavedOnLeavingAndGivenBackOnJoin() throws Exception {
        BungeeCord bungee = new BungeeCord();
        ServerInfo lobby = bungee.constructServerInfo("lobby", new InetSocketAddress("127.0.0.1", 25566), "", false);
        ServerInfo survival = bungee.constructServerInfo("survival", new InetSocketAddress("127.0.0.1", 25567), "", false);
        bungee.config.loadServers(answering(ConfigurationAdapter.class,
                name -> name.equals("getServers") ? Map.of("lobby", lobby, "survival", survival) : null), false);

        // lobby is the listener's only priority server, so a player with no stored location is
        // sent there.
        ListenerInfo listener = new ListenerInfo(new InetSocketAddress("127.0.0.1", 25565), "", 1, 1, List.of("lobby"),
                false, Map.of(), "GLOBAL_PING", false, false, 25565, false, false);
        PendingConnection pending = answering(PendingConnection.class, name -> name.equals("getListener") ? listener : null);
        // The player is connected to survival, which setServer is expected to store.
        Server connection = answering(Server.class, name -> name.equals("getInfo") ? survival : null);
        UUID id = UUID.randomUUID();
        ProxiedPlayer player = answering(ProxiedPlayer.class, name -> switch (name) {
            case "getUniqueId" -> id;
            case "getPendingConnection" -> pending;
            case "getServer" -> connection;
            default -> null;
        });

        // Map.of has no fixed iteration order, so neither handler may depend on the other having
        // run first.
        Map<String, Supplier<ReconnectHandler>> handlers = Map.of(
                "locations.yml", YamlReconnectHandler::new,
                "locations.json", JsonReconnectHandler::new);
        for (Map.Entry<String, Supplier<ReconnectHandler>> entry : handlers.entrySet()) {
            Path file = Paths.get("NullCordX", entry.getKey());
            // Removing the stored file makes the first lookup fall back to lobby.
            Files.deleteIfExists(file);

            PluginReconnect module = new PluginReconnect(bungee, entry.getValue().get());
            bungee.getPluginManager().addAndEnablePlugin(module, true);
            assertEquals(lobby, bungee.getReconnectHandler().getServer(player));
            bungee.getReconnectHandler().setServer(player);
            // Disabling must unset the host's handler and write the locations to the file.
            bungee.getPluginManager().disablePlugin(module);
            assertNull(bungee.getReconnectHandler());
            assertTrue(Files.readString(file).contains("survival"));

            // A fresh handler knows only what is in the file, so getting survival proves it was
            // saved.
            PluginReconnect restarted = new PluginReconnect(bungee, entry.getValue().get());
            bungee.getPluginManager().addAndEnablePlugin(restarted, true);
            assertEquals(survival, bungee.getReconnectHandler().getServer(player));
            bungee.getPluginManager().disablePlugin(restarted);
        }
    }
}
