/*
 * Chooses among message packet variants by client protocol number and passes the request on to the
 * chosen one. The outer class takes the legacy branch at 578 and below, preferring the action bar
 * variant when it is present. The nested class splits that variant again, using one packet for 47
 * through 210 and another for all other protocol numbers. Both classes release only the variants
 * that are not null.
 */
package net.caltano.nullcordx.cache;

import io.netty.buffer.ByteBuf;

import net.caltano.nullcordx.api.cache.ByteBufPacket;

public class CachedMessagePacket implements ByteBufPacket {

    private final ByteBufPacket jsonMessage;
    private final ByteBufPacket jsonMessageLegacy;
    private final ByteBufPacket actionBarLegacy;

    @Override
    public ByteBuf getByteBufByProtocol(int protocol) {
        // For example, protocol 578 takes the legacy branch and 579 goes to jsonMessage.
        if (protocol <= 578) {
            // When actionBarLegacy is null, jsonMessageLegacy serves every protocol up to 578, so
            // one of the two must be set for such clients.
            if (actionBarLegacy != null) {
                return actionBarLegacy.getByteBufByProtocol(protocol);
            }
            return jsonMessageLegacy.getByteBufByProtocol(protocol);
        }
        return jsonMessage.getByteBufByProtocol(protocol);
    }

    @Override
    public void release() {
        if (jsonMessage != null) {
            jsonMessage.release();
        }
        if (jsonMessageLegacy != null) {
            jsonMessageLegacy.release();
        }
        if (actionBarLegacy != null) {
            actionBarLegacy.release();
        }
    }

    public CachedMessagePacket(ByteBufPacket jsonMessage, ByteBufPacket jsonMessageLegacy, ByteBufPacket actionBarLegacy) {
        this.jsonMessage = jsonMessage;
        this.jsonMessageLegacy = jsonMessageLegacy;
        this.actionBarLegacy = actionBarLegacy;
    }

    public static class CachedActionBarLegacy implements ByteBufPacket {

        private final ByteBufPacket jsonPlainMessageLegacy;
        private final ByteBufPacket titleWithActionBar;

        @Override
        public ByteBuf getByteBufByProtocol(int protocol) {
            // For example, 47 and 210 use jsonPlainMessageLegacy, while 211 and anything below 47
            // use titleWithActionBar.
            if (protocol >= 47 && protocol <= 210) {
                return jsonPlainMessageLegacy.getByteBufByProtocol(protocol);
            }
            return titleWithActionBar.getByteBufByProtocol(protocol);
        }

        @Override
        public void release() {
            if (jsonPlainMessageLegacy != null) {
                jsonPlainMessageLegacy.release();
            }
            if (titleWithActionBar != null) {
                titleWithActionBar.release();
            }
        }

        public CachedActionBarLegacy(ByteBufPacket jsonPlainMessageLegacy, ByteBufPacket titleWithActionBar) {
            this.jsonPlainMessageLegacy = jsonPlainMessageLegacy;
            this.titleWithActionBar = titleWithActionBar;
        }
    }
}
