/*
 * Serves BungeeCord's configuration reads from fields of the BungeeCordSettings singleton IMP
 * instead of a YAML file. load only reloads that singleton. Each getter answers a fixed set of
 * keys, matched without regard to case, and returns the caller's default for any other key.
 * getServers and getListeners turn the settings' server and listener entries into ServerInfo and
 * ListenerInfo objects, and getServers expands bracketed name ranges into numbered servers. Group
 * and permission lookups read the settings' maps directly.
 */
package net.caltano.nullcordx.config;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.Util;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.conf.YamlConfig;
import net.md_5.bungee.util.CaseInsensitiveMap;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.config.bungee.BungeeCordSettings;

public class CustomYamlConfig extends YamlConfig {

    /**
     * Matches names like lobby[1-3]. Group 1 is the base name, and groups 2 and 3 are the
     * inclusive bounds, which must be plain digit strings.
     */
    private static final Pattern RANGE_MATCH = Pattern.compile( "(.+)\\[(\\d+)-(\\d+)\\]" );

    @Override
    public void load() {
        // The getters read IMP fields at call time, so calls made after this reload see the new
        // values.
        BungeeCordSettings.IMP.reload();
    }

    @Override
    public int getInt(String path, int def) {
        // Lower-casing with Locale.ROOT makes TIMEOUT and timeout resolve to the same key; unknown
        // keys return def unchanged.
        return switch (path.toLowerCase(Locale.ROOT)) {
            case "timeout" -> BungeeCordSettings.IMP.TIMEOUT;
            case "remote_ping_cache" -> BungeeCordSettings.IMP.REMOTE_PING_CACHE;
            case "player_limit" -> BungeeCordSettings.IMP.PLAYER_LIMIT;
            case "server_connect_timeout" -> BungeeCordSettings.IMP.SERVER_CONNECT_TIMEOUT;
            case "remote_ping_timeout" -> BungeeCordSettings.IMP.REMOTE_PING_TIMEOUT;
            case "connection_throttle" -> BungeeCordSettings.IMP.CONNECTION_THROTTLE;
            case "connection_throttle_limit" -> BungeeCordSettings.IMP.CONNECTION_THROTTLE_LIMIT;
            case "network_compression_threshold" -> BungeeCordSettings.IMP.NETWORK_COMPRESSION_THRESHOLD;
            default -> def;
        };
    }

    @Override
    public String getString(String path, String def) {
        return switch (path.toLowerCase(Locale.ROOT)) {
            case "stats" -> BungeeCordSettings.IMP.STATS;
            default -> def;
        };
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return switch (path.toLowerCase(Locale.ROOT)) {
            case "online_mode" -> BungeeCordSettings.IMP.ONLINE_MODE;
            case "log_commands" -> BungeeCordSettings.IMP.LOG_COMMANDS;
            case "log_pings" -> BungeeCordSettings.IMP.LOG_PINGS;
            case "ip_forward" -> BungeeCordSettings.IMP.IP_FORWARD;
            case "prevent_proxy_connections" -> BungeeCordSettings.IMP.PREVENT_PROXY_CONNECTIONS;
            case "enforce_secure_profile" -> BungeeCordSettings.IMP.ENFORCE_SECURE_PROFILE;
            case "forge_support" -> BungeeCordSettings.IMP.FORGE_SUPPORT;
            case "reject_transfers" -> BungeeCordSettings.IMP.REJECT_TRANSFERS;
            default -> def;
        };
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        // The map is keyed by server name, so a later entry with the same resulting name replaces
        // an earlier one, including names produced by range expansion.
        Map<String, ServerInfo> ret = new HashMap<>();
        for (Map.Entry<String, BungeeCordSettings.SERVER> entry : BungeeCordSettings.IMP.SERVERS.entrySet()) {
            String name = entry.getKey();
            BungeeCordSettings.SERVER server = entry.getValue();

            String addr = server.ADDRESS;
            String motd = server.MOTD.toLegacyText();
            boolean restricted = server.RESTRICTED;
            // The address is parsed before the range check because its port is the base port for
            // expanded servers.
            SocketAddress address = Util.getAddr(addr);
            Matcher matcher = RANGE_MATCH.matcher(name);

            ServerInfo info;
            if (matcher.find()) {
                // A range needs a host and a port. Any other kind of address is logged as a
                // warning and registered as one server under the unexpanded bracketed name.
                if (!(address instanceof InetSocketAddress)) {
                    ((BungeeCord) ProxyServer.getInstance()).getLogger().warning("Could not use range for servers " + name);
                    info = ProxyServer.getInstance().constructServerInfo(name, address, motd, restricted);
                    ret.put(name, info);
                    continue;
                }
                // For the entry lobby[1-3] at host:25566, this yields lobby1 at port 25566, lobby2
                // at 25567 and lobby3 at 25568. If lower exceeds upper, the loop adds nothing. A
                // digit string beyond int range makes parseInt throw NumberFormatException.
                name = matcher.group(1);
                int lower = Integer.parseInt(matcher.group(2));
                int upper = Integer.parseInt(matcher.group(3));

                ((BungeeCord) ProxyServer.getInstance()).getLogger().log(Level.INFO, "Use range [" + lower + ".." + upper + "] for server " + name);

                int port = ((InetSocketAddress) address).getPort();
                for (int i = lower; i <= upper; i++) {
                    // Only the port changes from one server to the next; the host is reused by
                    // name, and each new InetSocketAddress resolves it again. A port pushed past
                    // 65535 makes this constructor throw IllegalArgumentException.
                    InetSocketAddress next = new InetSocketAddress(((InetSocketAddress) address).getHostName(), port);
                    // Servers built from a range take the entry's RESTRICTED value.
                    info = ((BungeeCord) ProxyServer.getInstance()).constructServerInfo(name + i,
                            next, motd, restricted);
                    ret.put(info.getName(), info);
                    port++;
                }
                continue;
            }
            info = ProxyServer.getInstance().constructServerInfo(name, address, motd, restricted);
            ret.put(name, info);
        }
        return ret;
    }

    @Override
    public Collection<ListenerInfo> getListeners() {
        // A HashSet does not keep the order of the settings list.
        Collection<ListenerInfo> ret = new HashSet<>();
        for (BungeeCordSettings.LISTENER val : BungeeCordSettings.IMP.LISTENERS) {
            ReadyComponentMessage motd = val.MOTD;
            int maxPlayers = val.MAX_PLAYERS;
            boolean forceDefault = val.FORCE_DEFAULT_SERVER;
            String host = val.HOST;
            int tabListSize = val.TAB_SIZE;
            SocketAddress address = Util.getAddr(host);
            // Forced-host keys are copied into a case-insensitive map, so lookups ignore the case
            // of the requested hostname.
            Map<String, String> forced = new CaseInsensitiveMap<>(val.FORCED_HOSTS);
            String tabListName = val.TAB_LIST;
            // TAB_LIST may be written in any case but must name a DefaultTabList constant. An
            // unknown name makes valueOf throw IllegalArgumentException, which stops the whole
            // listener load. Passing value.toString() on, instead of the raw text, gives the
            // constant's exact name.
            YamlConfig.DefaultTabList value = YamlConfig.DefaultTabList.valueOf(tabListName.toUpperCase(Locale.ROOT));
            boolean setLocalAddress = val.BIND_LOCAL_ADDRESS;
            boolean pingPassthrough = val.PING_PASSTHROUGH;
            boolean query = val.QUERY_ENABLED;
            int queryPort = val.QUERY_PORT;
            boolean proxyProtocol = val.PROXY_PROTOCOL;
            // The priorities are copied into a new list, so the ListenerInfo does not hold the
            // settings' own list.
            List<String> serverPriority = new ArrayList<>(val.PRIORITIES);
            // The argument order follows this ListenerInfo constructor, in which queryPort comes
            // before the query flag.
            ListenerInfo info = new ListenerInfo(address, motd.toLegacyText(), maxPlayers,
                    tabListSize, serverPriority,
                    forceDefault, forced, value.toString(), setLocalAddress, pingPassthrough,
                    queryPort, query, proxyProtocol);
            ret.add(info);
        }
        return ret;
    }

    @Override
    public Collection<String> getGroups(String player) {
        Map<String, List<String>> raw = BungeeCordSettings.IMP.GROUPS;
        List<String> groups = raw.get(player);
        // A fresh set is built on each call, so adding default never changes the settings map. A
        // player whose listed groups already include default still ends up with one copy.
        Collection<String> ret = (groups == null) ? new HashSet<>() : new HashSet<>(groups);
        ret.add( "default" ); // every player is in the default group

        return ret;
    }

    @Override
    public Collection<?> getList(String path, Collection<?> def) {
        // Only disabled_commands is served, matched without regard to case, and the settings
        // collection itself is returned.
        if (path.equalsIgnoreCase("disabled_commands")) {
            return BungeeCordSettings.IMP.DISABLED_COMMANDS;
        } else {
            return def;
        }
    }

    @Override
    public Collection<String> getPermissions(String group) {
        Collection<String> permissions = BungeeCordSettings.IMP.PERMISSIONS.get( group );
        // An unknown group gives an empty immutable list rather than null.
        return permissions == null ? Collections.emptyList() : permissions;
    }
}
