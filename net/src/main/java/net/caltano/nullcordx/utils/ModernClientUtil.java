/*
 * Wraps a player connection in a Forge client handler whose handshake reset is a no-op.
 */
package net.caltano.nullcordx.utils;

import lombok.NonNull;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.forge.ForgeClientHandler;

@Deprecated
public class ModernClientUtil extends ForgeClientHandler {
    public ModernClientUtil(@NonNull UserConnection con) {
        super(con);
    }

    @Override
    public void resetHandshake() {}
}
