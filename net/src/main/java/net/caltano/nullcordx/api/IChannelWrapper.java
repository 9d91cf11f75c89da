/*
 * Wraps a Netty Channel and adds close state and protocol handling. Decode and encode each have
 * their own Protocol and version, which are set separately. setProtocol and setVersion take a
 * single value.
 */
package net.caltano.nullcordx.api;

import io.netty.channel.Channel;

import java.net.SocketAddress;

import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.Protocol;

public interface IChannelWrapper {
    Channel getHandle();

    SocketAddress getRemoteAddress();

    /**
     * A second address getter, separate from getRemoteAddress.
     */
    SocketAddress getTrueRemoteAddress();

    void write(Object packet);

    void write(PacketWrapper packet);

    void close();

    /**
     * Overloads of close and write accept a plain Object or a PacketWrapper. forceClose,
     * markClosed, isClosing and isClosed expose close steps and state separately.
     */
    void close(Object packet);

    void forceClose();

    boolean isClosed();

    boolean isClosing();

    void markClosed();

    void setCompressionThreshold(int threshold);

    void setProtocol(Protocol protocol);

    void setVersion(int version);

    Protocol getDecodeProtocol();

    void setDecodeProtocol(Protocol protocol);

    Protocol getEncodeProtocol();

    void setEncodeProtocol(Protocol protocol);


    int getEncodeVersion();

    int getDecodeVersion();
}
