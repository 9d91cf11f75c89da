package net.caltano.nullcordx.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.api.config.messages.LanguageType;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.libs.google.inject.Guice;
import net.caltano.nullcordx.modules.alert.PluginAlert;
import net.caltano.nullcordx.modules.find.PluginFind;
import net.caltano.nullcordx.modules.kick.PluginKick;
import net.caltano.nullcordx.modules.list.PluginList;
import net.caltano.nullcordx.modules.send.PluginSend;
import net.caltano.nullcordx.modules.server.PluginServer;

import org.junit.jupiter.api.Test;

/**
 * Alert, find, glist, send and gkick typed as the console, server as a player, with two players on a server;
 * the test keeps the host's player list and servers.
 */
class ModulesTest {

    /**
     * Plain text of every message and kick, per sender name, in the order they arrived.
     */
    private final Map<String, List<String>> told = new HashMap<>();
    /**
     * The server each player is on; connect changes it, and the ServerInfo proxies read it to list
     * their players.
     */
    private final Map<String, ServerInfo> on = new HashMap<>();
    /**
     * Insertion order keeps alice before bob wherever players are listed.
     */
    private final Map<String, ProxiedPlayer> online = new LinkedHashMap<>();

    /**
     * A message can come as a component array, a single component or anything else; all are
     * flattened to plain text so the asserts compare text only.
     */
    private static String text(Object message) {
        if (message instanceof BaseComponent[]) {
            return BaseComponent.toPlainText((BaseComponent[]) message);
        }
        return message instanceof BaseComponent ? ((BaseComponent) message).toPlainText() : String.valueOf(message);
    }

    /**
     * Builds a sender or player proxy that gives its name, English, every permission, and records
     * messages, kicks and connects.
     */
    private <T> T answering(Class<T> type, String name) {
        // The list is created up front, so a sender that was never told anything has an empty
        // list, not null.
        told.put(name, new ArrayList<>());
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getName":
                    return name;
                case "getLanguageType":
                    return LanguageType.EN_US;
                case "hasPermission":
                    return true;
                case "sendMessage":
                case "disconnect":
                    // The text is taken from the last argument, so overloads with leading
                    // arguments are read the same way.
                    told.get(name).add(text(args[args.length - 1]));
                    return null;
                case "connect":
                    on.put(name, (ServerInfo) args[0]);
                    return null;
                case "getServer":
                    // Built from the current entry on each call, so it follows later connects.
                    return serverConnection(on.get(name));
                default:
                    // Primitive returns get false or 0, since a proxy returning null for them
                    // throws.
                    return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
            }
        }));
    }

    private static Server serverConnection(ServerInfo info) {
        return (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[]{Server.class},
                (proxy, method, args) -> method.getName().equals("getInfo") ? info : null);
    }

    private ServerInfo server(String name) {
        return (ServerInfo) Proxy.newProxyInstance(ServerInfo.class.getClassLoader(), new Class<?>[]{ServerInfo.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getName" -> name;
                    case "canAccess" -> true;
                    // A player is on this server when his entry is this very proxy instance,
                    // matching the identity equals below.
                    case "getPlayers" -> online.values().stream().filter(p -> on.get(p.getName()) == proxy).collect(Collectors.toList());
                    // Identity hashCode and equals let the proxies serve as map keys and be
                    // compared by assertEquals; the null default would throw for both.
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
    }

    @Test
    void modulesAnswerAndActOnThePlayers() {
        // Only the player lookups are overridden, so the host sees the players kept in this test's
        // map.
        BungeeCord bungee = new BungeeCord() {
            @Override
            public Collection<ProxiedPlayer> getPlayers() {
                return online.values();
            }

            @Override
            public ProxiedPlayer getPlayer(String name) {
                return online.get(name);
            }
        };
        NullCordXLogger logger = new NullCordXLogger(bungee.getLogger());
        NullCordXImpl nullCordX = Guice.createInjector(binder -> binder.bind(NullCordXLogger.class).toInstance(logger))
                .getInstance(NullCordXImpl.class);
        bungee.setNullCordX(nullCordX);
        ConfigSettings.IMP.setLogger(logger);
        ConfigSettings.IMP.reload();
        nullCordX.getLanguageManager().load(ForkJoinPool.commonPool());

        ServerInfo lobby = server("lobby");
        ServerInfo survival = server("survival");
        // The servers go through the host's own loader, with an adapter that answers only
        // getServers.
        bungee.config.loadServers((ConfigurationAdapter) Proxy.newProxyInstance(ConfigurationAdapter.class.getClassLoader(),
                new Class<?>[]{ConfigurationAdapter.class}, (proxy, method, args) -> method.getName().equals("getServers")
                        ? Map.of("lobby", lobby, "survival", survival) : null), false);
        for (String name : List.of("alice", "bob")) {
            online.put(name, answering(ProxiedPlayer.class, name));
            on.put(name, lobby);
        }
        CommandSender console = answering(CommandSender.class, "CONSOLE");
        for (var module : List.of(new PluginAlert(bungee), new PluginFind(bungee), new PluginList(bungee),
                new PluginSend(bungee), new PluginKick(bungee), new PluginServer(bungee))) {
            bungee.getPluginManager().addAndEnablePlugin(module, true);
        }

        // The alert carries a prefix and colour code, so only the end of the line is checked.
        bungee.getPluginManager().dispatchCommand(console, "alert &cRestart soon");
        assertTrue(told.get("alice").get(0).endsWith("Restart soon"), told.get("alice").toString());
        assertTrue(told.get("bob").get(0).endsWith("Restart soon"));

        bungee.getPluginManager().dispatchCommand(console, "find bob");
        bungee.getPluginManager().dispatchCommand(console, "find carol");
        bungee.getPluginManager().dispatchCommand(console, "glist");
        List<String> console0 = told.get("CONSOLE");
        assertEquals("bob is online at lobby", console0.get(0));
        assertEquals("That user is not online.", console0.get(1));
        // The lines are sorted before comparing, so the order of servers in the output does not
        // matter; an empty server ends with ": ".
        assertEquals(List.of("Total players online: 2", "[lobby] (2): alice, bob", "[survival] (0): "),
                console0.subList(2, 5).stream().sorted().collect(Collectors.toList()));

        bungee.getPluginManager().dispatchCommand(console, "send bob survival");
        assertEquals(survival, on.get("bob"));
        assertEquals("Summoned to survival by CONSOLE", told.get("bob").get(1));

        bungee.getPluginManager().dispatchCommand(online.get("alice"), "server");
        List<String> alice = told.get("alice");
        assertTrue(alice.get(1).contains("lobby") && alice.get(2).contains("lobby") && alice.get(2).contains("survival"), alice.toString());
        bungee.getPluginManager().dispatchCommand(online.get("alice"), "server survival");
        assertEquals(survival, on.get("alice"));

        // The reason is the rest of the command line; it reaches alice through disconnect,
        // recorded like a message.
        bungee.getPluginManager().dispatchCommand(console, "gkick alice Bye now");
        assertEquals("Bye now", alice.get(3));
    }
}
