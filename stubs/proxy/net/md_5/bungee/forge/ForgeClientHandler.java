// Stand-in for the host proxy: the handler of a modded client's handshake. The mod handshake
// itself is not rebuilt; the stand-in only holds the player it belongs to.
package net.md_5.bungee.forge;

import lombok.Getter;
import lombok.NonNull;
import net.md_5.bungee.UserConnection;

public class ForgeClientHandler {

    @Getter
    private final UserConnection con;

    public ForgeClientHandler(@NonNull UserConnection con) {
        this.con = con;
    }

    /**
     * Starts the client's mod handshake again; the stand-in keeps no handshake state.
     */
    public void resetHandshake() {
    }
}
