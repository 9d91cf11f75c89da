package net.caltano.nullcordx.api.events;

import java.net.SocketAddress;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.event.AsyncEvent;
import net.md_5.bungee.api.plugin.Cancellable;

/**
 * Represents an event fired when an HAProxy connection is initialized.
 * The event can be used to cancel the connection.
 */
@Getter
@Setter
@ToString
public class HAProxyConnectionInitEvent extends AsyncEvent<HAProxyConnectionInitEvent> implements Cancellable {

    /**
     * Async event: listeners may register intents and finish later, and the callback passed to the
     * constructor runs only when all are done.
     */
    private boolean cancelled;
    private final SocketAddress socketAddress;
    private final ListenerInfo listener;

    /**
     * The callback receives this event after dispatch, so it should read the cancelled flag at
     * that point rather than straight after firing.
     */
    public HAProxyConnectionInitEvent(SocketAddress socketAddress, ListenerInfo listener, Callback<HAProxyConnectionInitEvent> done) {
        super(done);
        this.socketAddress = socketAddress;
        this.listener = listener;
    }
}
