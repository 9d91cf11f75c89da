/*
 * Stands in for a client connection that has no real network peer. The constructor attaches the
 * handler to a channel wrapper around a shared dummy channel context. It reports a fixed loopback
 * address, a random UUID, the given protocol version and the proxy's online-mode setting.
 * Disconnects and setters are ignored, and its unsafe() sink discards packets.
 */
package net.caltano.nullcordx.utils.dummy;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.netty.ChannelWrapper;

public class DummyInitialHandler extends InitialHandler {

  /**
   * Packets sent through unsafe() are dropped.
   */
  private static final Connection.Unsafe UNSAFE = (packet) -> {
  };

  private final int protocol;
  /**
   * The same object serves as address, socket address and virtual host.
   */
  private final InetSocketAddress inetSocketAddress = new InetSocketAddress("127.0.0.1", 25565);
  /**
   * Fixed per instance; setUniqueId does not change it.
   */
  private final UUID uuid = UUID.randomUUID();
  /**
   * Read once from the running proxy's config when the handler is built.
   */
  private final boolean onlineMode = BungeeCord.getInstance().config.isOnlineMode();

  public DummyInitialHandler(final BungeeCord bungee, final int protocol) {
    // Binds to the first configured listener; an empty listener list makes get(0) throw.
    super(bungee, bungee.getConfig().getListenersList().get(0));
    this.protocol = protocol;

    try {
      // Runs the handler's connected step on the dummy context; any failure is rethrown unchecked.
      connected(new ChannelWrapper(DummyChannelHandlerContext.INSTANCE));
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public InetSocketAddress getAddress() {
    return this.inetSocketAddress;
  }

  @Override
  public SocketAddress getSocketAddress() {
    return this.inetSocketAddress;
  }

  @Override
  public void disconnect(final String reason) {
    // no-op
  }

  @Override
  public void disconnect(final BaseComponent... reason) {
    // no-op
  }

  @Override
  public void disconnect(final BaseComponent reason) {
    // no-op
  }

  @Override
  public boolean isConnected() {
    // Reports connected at all times, since the disconnect overloads do nothing.
    return true;
  }

  @Override
  public Connection.Unsafe unsafe() {
    return UNSAFE;
  }

  @Override
  public String getName() {
    return "NullCordX";
  }

  @Override
  public int getVersion() {
    return this.protocol;
  }

  @Override
  public InetSocketAddress getVirtualHost() {
    return this.inetSocketAddress;
  }

  @Override
  public String getUUID() {
    return getUniqueId().toString();
  }

  @Override
  public UUID getUniqueId() {
    return this.uuid;
  }

  @Override
  public void setUniqueId(final UUID uuid) {
    // no-op
  }

  @Override
  public boolean isOnlineMode() {
    return this.onlineMode;
  }

  @Override
  public void setOnlineMode(final boolean onlineMode) {
    // no-op
  }
}
