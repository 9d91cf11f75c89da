package net.caltano.nullcordx.utils.dummy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

/**
 * A handler context on an unconnected in-memory channel, for placeholder connections such as
 * DummyInitialHandler: everything written through it is dropped.
 */
public final class DummyChannelHandlerContext {

  /**
   * One shared in-memory channel. Writes from the last context travel back through the outbound
   * adapter below, so nothing reaches a socket.
   */
  public static final ChannelHandlerContext INSTANCE = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
    @Override
    public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise) {
      // Releasing the message stops reference-counted buffers from leaking. Completing the promise
      // lets callers waiting on the write go on.
      ReferenceCountUtil.release(msg);
      promise.trySuccess();
    }
  }, new ChannelInboundHandlerAdapter()).pipeline().lastContext();

  private DummyChannelHandlerContext() {
  }
}
