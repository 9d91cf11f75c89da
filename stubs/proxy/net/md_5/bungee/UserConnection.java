// Stand-in for the host proxy: a player connected through the proxy to a server. The host's
// server connections are not rebuilt, so nothing creates one; the project uses it as a type only.
package net.md_5.bungee;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public abstract class UserConnection implements ProxiedPlayer {
}
