/*
 * Hands out prebuilt ByteBufPacket objects for position sync, game mode and slot updates, so
 * callers can reuse them instead of building packets.
 */
package net.caltano.nullcordx.api;

import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedMessages;
import net.caltano.nullcordx.api.config.messages.LanguageType;

public interface CachedPacketManager {

    ByteBufPacket getCachedSynchronizePlayerPosition();

    ByteBufPacket getCachedSynchronizePlayerPositionCentered();

    ByteBufPacket getCachedSynchronizePlayerPositionHandCaptcha();

    ByteBufPacket getCachedGameModeSurvival();

    ByteBufPacket getCachedGameModeDefault();

    ByteBufPacket getCachedSetSlotReset();

    ByteBufPacket getCachedSetSlotMap();

    /**
     * The message set returned depends on the language type passed in.
     */
    CachedMessages getCachedMessagesByLanguage(LanguageType languageType);
}
